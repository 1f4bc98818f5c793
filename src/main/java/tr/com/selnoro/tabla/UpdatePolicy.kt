/*
 * Accepts only higher version codes, unless that exact code has already failed three or more
 * installs.
 */
package tr.com.selnoro.tabla

object UpdatePolicy {
    /** Yüklü olandan yeniyse; aynı sürüm 3 kez kurulamadıysa artık denenmez. */
    fun isNewer(code: Long, installed: Long, failedCode: Long, failures: Int): Boolean =
        code > installed && !(code == failedCode && failures >= 3)
}
