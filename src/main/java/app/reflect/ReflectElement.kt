package app.reflect

/**
 * Base of the reflection-backed elements.
 */
public abstract class ReflectElement
