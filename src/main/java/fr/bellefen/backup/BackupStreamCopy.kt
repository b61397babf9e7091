package fr.bellefen.backup

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies in chunks of bufferSize bytes; shouldContinue is asked before each chunk, and a stop
 * throws BackupCopyInterruptedException. Returns the number of bytes copied.
 */
fun copyInputStreamInChunks(
    input: InputStream,
    output: OutputStream,
    bufferSize: Int,
    shouldContinue: () -> Boolean,
    onBytesCopied: (Long) -> Unit = {}
): Long {
    val buffer = ByteArray(bufferSize)
    var total = 0L
    while (true) {
        // The check runs before every read, including the first. A stop throws with output holding
        // whatever chunks were already written, and flush is skipped.
        if (!shouldContinue()) throw BackupCopyInterruptedException()
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        total += read
        // The callback gets this chunk's size, not the running total.
        onBytesCopied(read.toLong())
    }
    output.flush()
    return total
}
