/*
 * Computes the path that leads from base to path after normalizing both. It throws when base
 * climbs upward with more leading ".." names than path has.
 */
package unnamed

import java.nio.file.Path
import java.nio.file.Paths

internal object PathRelativizer {
    val currentDir: Path = Paths.get("")
    val parentDir: Path = Paths.get("..")

    fun relativize(path: Path, base: Path): Path {
        val baseNormalized = base.normalize()
        val relativeNormalized = path.normalize()

        val relativized = baseNormalized.relativize(relativeNormalized)

        val baseCount = baseNormalized.nameCount
        val relativeCount = relativeNormalized.nameCount
        val common = minOf(baseCount, relativeCount)
        for (i in 0 until common) {
            // E.g. base "../x" with path "y": base starts with ".." where path does not, so this
            // throws; the scan stops at base's first ordinary name.
            if (baseNormalized.getName(i) != parentDir) break
            if (relativeNormalized.getName(i) != parentDir) {
                throw IllegalArgumentException("Unable to compute relative path")
            }
        }

        // An empty base that differs from path returns path itself, e.g. base "" and path "a/b"
        // gives "a/b".
        return if (relativeNormalized != baseNormalized && baseNormalized == currentDir) {
            relativeNormalized
        } else {
            val pathString = relativized.toString()
            val fs = relativized.getFileSystem()
            val separator = fs.getSeparator()

            // A trailing separator left by relativize is dropped, so "a/" becomes "a".
            if (pathString.endsWith(separator)) {
                fs.getPath(pathString.dropLast(separator.length))
            } else {
                relativized
            }
        }
    }
}
