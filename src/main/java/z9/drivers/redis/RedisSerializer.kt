package z9.drivers.redis

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Java serialization of cache values; a stored class that no longer matches throws InvalidClassException. */
object RedisSerializer {
    fun serialize(value: Any): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    fun deserialize(bytes: ByteArray): Any? = ObjectInputStream(bytes.inputStream()).use { it.readObject() }
}
