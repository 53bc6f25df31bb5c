// Stand-in of the host (NeoForge/FML): the JUnit session hook that runs the tests in the game layer, so that the
// test classes, and the game and mod classes they call, are loaded by the transforming loader with the mods' mixins.
package net.neoforged.fml.junit;

import net.neoforged.fml.loading.mixin.MixinLaunch;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class JUnitService implements LauncherSessionListener {
    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Thread thread = Thread.currentThread();
        previous = thread.getContextClassLoader();
        thread.setContextClassLoader(MixinLaunch.gameLoader(previous));
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
