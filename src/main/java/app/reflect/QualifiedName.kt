package app.reflect

/**
 * A dotted name such as "java.lang.Deprecated".
 */
public class QualifiedName(private val name: String) {
    public fun asString(): String {
        return name
    }

    override fun toString(): String {
        return name
    }
}
