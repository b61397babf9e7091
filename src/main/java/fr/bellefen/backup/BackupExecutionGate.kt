package fr.bellefen.backup

import kotlinx.coroutines.sync.Mutex

/**
 * Garantit qu'une seule exécution métier de sauvegarde est active à la fois.
 *
 * Le verrou protège uniquement le bloc ciblé par [runOrSkip]. Une annulation coopérative de
 * la coroutine lève son exception depuis ce bloc et le déverrouillage reste assuré.
 */
object BackupExecutionGate {
    /**
     * Process-wide lock; every caller of runOrSkip shares this single Mutex.
     */
    private val mutex = Mutex()

    /**
     * Reflects only whether some runOrSkip block currently holds the lock.
     */
    val isBackupActive: Boolean
        get() = mutex.isLocked

    fun <T> runOrSkip(
        onAlreadyRunning: () -> T,
        action: () -> T
    ): T {
        // Non-suspending tryLock: a second caller does not wait and gets onAlreadyRunning instead.
        if (!mutex.tryLock()) return onAlreadyRunning()
        try {
            return action()
        } finally {
            // Released in finally so an exception or cancellation thrown by action never leaves
            // the gate locked.
            mutex.unlock()
        }
    }
}
