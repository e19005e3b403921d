/* Stand-in for a new app process per test (Robolectric plugin, listed in META-INF/services): drops android-job's JobManager, the view model factory's Application and StorageHelper's cached folders. */
package com.renrivex.device;

import android.arch.lifecycle.ViewModelProvider;

import com.common.helpers.StorageHelper;
import com.evernote.android.job.JobManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        try {
            // each test gets a new external storage directory
            for (Field field : StorageHelper.class.getDeclaredFields()) {
                if (field.getType() == File.class && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            Method destroy = JobManager.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(JobManager.instance());
        } catch (IllegalStateException noManagerYet) {
            // first test of this sandbox
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
