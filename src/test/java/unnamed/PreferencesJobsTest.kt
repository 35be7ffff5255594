/*
 * Checks an edit path over a Preferences DataStore kept in a temporary folder, under Robolectric.
 * The callback changes the MutablePreferences, and edit answers the snapshot after the change,
 * which the store's data flow must also emit. An edit started inside another edit's callback must
 * fail, clear storage.editing and leave later edits working.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val name = stringPreferencesKey("name")
    /**
     * Lazy, so folder.root is read only after the TemporaryFolder rule has created the folder,
     * which happens after the class is built.
     */
    private val storage by lazy { DataStorage(PreferenceDataStoreFactory.create(produceFile = { File(folder.root, "settings.preferences_pb") })) }
    private val setName = { preferences: Any? -> (preferences as MutablePreferences)[name] = "Ada" }

    /**
     * runBlocking waits for the whole edit, so the cast sees the finished snapshot.
     */
    private fun edit(callback: Any) = runBlocking(block = CoroutineState(storage, callback, null, 13).asBlock<Any?>()) as Preferences

    @Test
    fun editAppliesTheChangesAndAnswersTheSnapshot() {
        assertEquals("Ada", edit(setName)[name])
        assertEquals("Ada", runBlocking { storage.store.data.first()[name] })
    }

    @Test
    fun editFromInsideAnEditFailsAndLaterEditsWork() {
        val nested = { _: Any? -> edit(setName) }
        val error = assertThrows(IllegalStateException::class.java) { edit(nested) }
        assertTrue(error.message!!.startsWith("Don't call JavaDataStorage.edit() from within an existing edit() callback."))
        // The flag must be false again after the failure, or the edit below would be refused as
        // nested too.
        assertFalse(storage.editing.get())
        assertEquals("Ada", edit(setName)[name])
    }
}
