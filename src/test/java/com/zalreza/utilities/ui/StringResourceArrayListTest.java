package com.zalreza.utilities.ui;

import static org.junit.Assert.assertEquals;

import com.zalreza.gogodroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringResourceArrayListTest {
    @Test
    public void readsStringsFromTheAppResources() {
        StringResourceArrayList list = new StringResourceArrayList(RuntimeEnvironment.getApplication().getResources());
        list.add("plain");
        list.add(R.string.app_name);
        assertEquals("GogoDroid", list.get(1));
        assertEquals(R.string.app_name, list.getResourceId(1));
        assertEquals(0, list.getResourceId(0));
    }
}
