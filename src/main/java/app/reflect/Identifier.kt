package app.reflect

/**
 * A simple name; its text is its toString.
 */
public class Identifier private constructor(private val text: String) {
    override fun toString(): String {
        return text
    }

    public companion object {
        @JvmStatic
        public fun fromString(text: String): Identifier {
            return Identifier(text)
        }
    }
}
