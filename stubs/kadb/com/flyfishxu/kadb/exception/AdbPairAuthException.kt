// Stand-in for the Kadb library (com.flyfishxu.kadb), which no registry here serves.
package com.flyfishxu.kadb.exception

/** The device refused the pairing code, or does not trust the imported identity. */
class AdbPairAuthException(message: String) : Exception(message)
