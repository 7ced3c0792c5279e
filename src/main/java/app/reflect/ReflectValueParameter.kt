/*
 * Wraps a reflected parameter's type, raw annotations, optional name and vararg flag behind
 * ValueParameterMarker. Annotation lookups go to helpers on the raw array, and the name becomes an
 * Identifier on each call.
 */
package app.reflect

import java.lang.annotation.Annotation

public class ReflectValueParameter(
    private val type: ReflectType,
    private val reflectAnnotations: Array<Annotation>,
    private val name: String?,
    private val vararg: Boolean
) : ReflectElement(), ValueParameterMarker {
    override fun findAnnotation(fqName: QualifiedName): ReflectAnnotation? {
        return reflectAnnotations.findAnnotation(fqName)
    }

    override fun getAnnotations(): List<ReflectAnnotation> {
        return reflectAnnotations.getAnnotations()
    }

    override fun isRaw(): Boolean {
        return false
    }

    override fun getType(): ReflectType {
        return type
    }

    override fun isVararg(): Boolean {
        return vararg
    }

    override fun getName(): Identifier? {
        // A null name gives a null Identifier, which toString then prints as "null".
        return name?.let { Identifier.fromString(it) }
    }

    override fun toString(): String {
        return buildString {
            append(ReflectValueParameter::class.java.name)
            append(": ")
            if (isVararg()) append("vararg ")
            append(getName())
            append(": ")
            append(getType())
        }
    }
}
