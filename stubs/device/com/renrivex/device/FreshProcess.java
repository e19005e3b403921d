/* Stand-in for a new app process per test (Robolectric plugin, listed in META-INF/services): drops android-job's JobManager, the view model factory's Application, StorageHelper's cached folders, the recorder and the cloud client. */
package com.renrivex.device;

import android.arch.lifecycle.ViewModelProvider;

import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.services.cloud.client.CloudClientMemento;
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
        ReflectionHelpers.setStaticField(MobileAudioRecorder.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudClientMemento.class, "cloudClient", null);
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
