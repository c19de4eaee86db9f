package com.privaria.golfer.tmph5

import com.privaria.golfer.R
import com.privaria.golfer.StartApp
import com.privaria.golfer.shell.Shell
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpH5ShotTest {
    @After fun tearDown() { stopKoin() }
    @Test fun shots() {
        Shell.signedIn()
        val a = Shell.startMain()
        StartApp.visibleTexts(a.window.decorView).forEach { println("MAIN | $it") }
        StartApp.screenshot(a, File("/tmp/h5/main.png"))
        (a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)).openDrawer(android.view.Gravity.START, false)
        StartApp.idle()
        StartApp.screenshot(a, File("/tmp/h5/drawer.png"))
        a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout).closeDrawer(android.view.Gravity.START, false)
        Shell.openMyAccount(a)
        StartApp.visibleTexts(a.window.decorView).forEach { println("ACC | $it") }
        StartApp.screenshot(a, File("/tmp/h5/account.png"))
    }
}
