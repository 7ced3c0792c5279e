/*
 * Robolectric tests for four helpers: the description of a reflected vararg parameter, attaching a
 * suppressed throwable to its cause, Java-style int narrowing, and the app's data directory.
 */
package app

import app.reflect.QualifiedName
import app.reflect.ReflectType
import app.reflect.ReflectValueParameter
import app.storage.StorageDirs
import app.suppress.ThrowableSuppressor
import numeric.IntCasts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runtime retention is needed so that parameter.annotations can see the annotation; without it the
 * annotation assertions below would fail.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Marked

@RunWith(RobolectricTestRunner::class)
class LibraryClassesTest {
    /**
     * sample exists only as a reflection target, and its one vararg parameter carries Marked.
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    fun sample(@Marked vararg names: String) {}

    @Test
    fun reflectValueParameterDescribesARealParameter() {
        // A Kotlin vararg String parameter is a String[] on the JVM, so getMethod looks it up with
        // Array<String>.
        val parameter = javaClass.getMethod("sample", Array<String>::class.java).parameters[0]
        @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        val annotations = parameter.annotations as Array<java.lang.annotation.Annotation>
        val value = ReflectValueParameter(ReflectType(parameter.parameterizedType), annotations, "names", parameter.isVarArgs)

        assertEquals("names", value.getName().toString())
        assertEquals("java.lang.String[]", value.getType().toString())
        assertTrue(value.isVararg())
        assertEquals(listOf(Marked::class.java.name), value.getAnnotations().map { it.fqName.asString() })
        // findAnnotation must return the very instance passed in for Marked, and null for an
        // annotation the parameter lacks.
        assertSame(annotations[0], value.findAnnotation(QualifiedName(Marked::class.java.name))!!.annotation)
        assertNull(value.findAnnotation(QualifiedName("java.lang.Deprecated")))
        assertEquals("app.reflect.ReflectValueParameter: vararg names: java.lang.String[]", value.toString())
    }

    @Test
    fun throwableSuppressorAttachesToTheCause() {
        val cause = IllegalStateException("cause")
        val suppressed = RuntimeException("suppressed")
        ThrowableSuppressor().addSuppressed(cause, suppressed)
        assertSame(suppressed, cause.suppressed.single())
    }

    @Test
    fun intCastsNarrowLikeJava() {
        assertEquals(7, IntCasts.toInt(7L))
        // For example, (1L shl 32) + 7 keeps only its low 32 bits, giving 7, 1e12 clamps to
        // Int.MAX_VALUE, -2.5f truncates toward zero to -2, and NaN gives 0.
        assertEquals(7, IntCasts.toInt((1L shl 32) + 7))
        assertEquals(2, IntCasts.toInt(2.9))
        assertEquals(Int.MAX_VALUE, IntCasts.toInt(1e12))
        assertEquals(-2, IntCasts.toInt(-2.5f))
        assertEquals(0, IntCasts.toInt(Float.NaN))
    }

    @Test
    fun dataDirectoryIsTheNoBackupFilesDir() {
        val context = RuntimeEnvironment.getApplication()
        // The data directory must be the no-backup files dir, not the plain files dir.
        assertEquals(context.noBackupFilesDir, StorageDirs.getDataDirectory(context))
    }
}
