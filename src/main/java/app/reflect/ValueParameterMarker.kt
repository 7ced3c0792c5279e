package app.reflect

/**
 * A value parameter of a function, as the reflection elements describe it.
 */
public interface ValueParameterMarker {
    public fun findAnnotation(fqName: QualifiedName): ReflectAnnotation?

    public fun getAnnotations(): List<ReflectAnnotation>

    public fun isRaw(): Boolean

    public fun getType(): ReflectType

    public fun isVararg(): Boolean

    public fun getName(): Identifier?
}
