/*
 * Keeps a queue of pet diary read receipts as a set of JSON strings under one preferences key,
 * with one lock around every public call. readAll parses, drops unparseable entries and repeated
 * keys, sorts by queue time then key, and writes back whatever it dropped. enqueue and remove call
 * readAll and then write the whole list back.
 */
package com.pelvania.mobile.petdiary

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal class SharedPreferencesPetDiaryReadReceiptStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer(),
) : PetDiaryReadReceiptStore {

    private val lock = Any()

    override fun readAll(): List<PetDiaryReadReceipt> = synchronized(lock) {
        // getStringSet throws if the key holds another type, so any read failure is treated as an
        // empty queue.
        val raw = runCatching {
            preferences.getStringSet(PENDING_KEY, emptySet()).orEmpty()
        }.getOrDefault(emptySet())
        // Entries that fail to parse become null here and are dropped.
        val deserialized = raw.mapNotNull(serializer::fromJson)
        // If two entries share a key, distinctBy keeps the first one met.
        val deduped = deserialized
            .distinctBy { it.key }
            .sortedWith(compareBy<PetDiaryReadReceipt> { it.queuedAtEpochMs }.thenBy { it.key })
        // Rewrite storage when unparseable or duplicate entries were dropped.
        if (deduped.size != raw.size) write(deduped)
        deduped
    }

    override fun enqueue(receipt: PetDiaryReadReceipt) = synchronized(lock) {
        // readAll takes the same lock again, which works because JVM monitors are reentrant.
        val updated = readAll()
            .filterNot { it.key == receipt.key }
            .plus(receipt)
            .sortedWith(compareBy<PetDiaryReadReceipt> { it.queuedAtEpochMs }.thenBy { it.key })
        write(updated)
    }

    override fun remove(receipt: PetDiaryReadReceipt) = synchronized(lock) {
        write(readAll().filterNot { it.key == receipt.key })
    }

    private fun write(receipts: List<PetDiaryReadReceipt>) {
        val editor = preferences.edit()
        // An empty queue removes the key rather than storing an empty set.
        if (receipts.isEmpty()) editor.remove(PENDING_KEY)
        else editor.putStringSet(PENDING_KEY, receipts.map(serializer::toJson).toSet())
        // commit writes synchronously; if it reports failure, apply queues the same edit to be
        // written in the background.
        if (!editor.commit()) editor.apply()
    }

    class Serializer {
        /**
         * queuedAtEpochMs is written as a bare number, while the other fields are written as JSON
         * strings.
         */
        fun toJson(receipt: PetDiaryReadReceipt): String = simpleJsonObject(
            "accountId" to simpleJsonString(receipt.accountId),
            "sessionGeneration" to simpleJsonString(receipt.sessionGeneration),
            "diaryId" to simpleJsonString(receipt.diaryId),
            "queuedAtEpochMs" to receipt.queuedAtEpochMs.toString(),
        )

        /**
         * A missing required field or malformed text yields null; a missing queuedAtEpochMs falls
         * back to 0, which sorts first.
         */
        fun fromJson(raw: String): PetDiaryReadReceipt? = runCatching {
            val json = SimpleJsonObject.parse(raw)
            PetDiaryReadReceipt(
                accountId = json.requiredString("accountId"),
                sessionGeneration = json.requiredString("sessionGeneration"),
                diaryId = json.requiredString("diaryId"),
                queuedAtEpochMs = json.long("queuedAtEpochMs", 0L),
            )
        }.getOrNull()
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_pet_diary_read_receipts"
        private const val PENDING_KEY = "pending_v1"

        fun fromContext(context: Context): SharedPreferencesPetDiaryReadReceiptStore =
            SharedPreferencesPetDiaryReadReceiptStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            )
    }
}
