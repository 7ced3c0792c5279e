package app.reflect

import java.lang.annotation.Annotation

/**
 * A Java annotation instance, named by its annotation class.
 */
public class ReflectAnnotation(public val annotation: Annotation) : ReflectElement() {
    public val fqName: QualifiedName
        get() = QualifiedName(annotation.annotationType().name)

    override fun toString(): String {
        return annotation.toString()
    }
}
