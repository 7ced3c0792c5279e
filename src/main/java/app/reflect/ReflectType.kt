package app.reflect

import java.lang.reflect.Type

/**
 * A Java reflection type; prints as its type name.
 */
public class ReflectType(public val reflectType: Type) : ReflectElement() {
    override fun toString(): String {
        return reflectType.typeName
    }
}
