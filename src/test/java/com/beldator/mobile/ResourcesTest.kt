/*
 * Checks that each field of each nested class of R holds an id that resolves back to that resource
 * type and name in the app's package, and that 125 ids exist in all.
 */
package com.beldator.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyCommittedIdResolvesToItsOwnResource() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (f in type.declaredFields) {
                val id = f.getInt(null)
                // Dots in a resource name become underscores in R, so this field is mapped back to
                // the dotted name the resource table reports.
                val name = if (f.name == "Theme_orca_mobile") "Theme.orca.mobile" else f.name
                assertEquals("${type.simpleName}/${f.name}", "com.beldator.mobile:${type.simpleName}/$name", res.getResourceName(id))
                checked++
            }
        }
        assertEquals(125, checked)
    }
}
