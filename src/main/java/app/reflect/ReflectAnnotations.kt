package app.reflect

import java.lang.annotation.Annotation

/**
 * The annotation whose annotation class has the given qualified name, or null.
 */
public fun Array<Annotation>.findAnnotation(fqName: QualifiedName): ReflectAnnotation? {
    return firstOrNull { it.annotationType().name == fqName.asString() }?.let { ReflectAnnotation(it) }
}

public fun Array<Annotation>.getAnnotations(): List<ReflectAnnotation> {
    return map { ReflectAnnotation(it) }
}
