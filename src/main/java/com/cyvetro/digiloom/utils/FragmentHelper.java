package com.cyvetro.digiloom.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places fragments in the content, overlay and sub-overlay containers. fragments lists the placed
 * fragments, oldest first, and is updated before the transaction runs, so a new fragment's
 * onCreateView already sees itself in it. Commits allow state loss, since screens also change
 * from timers and robot callbacks.
 */
public class FragmentHelper {
    public static List<Fragment> fragments = new ArrayList<>();
    private static Map<Fragment, Integer> containerIds = new HashMap<>();

    public static void switchFragment(FragmentManager fm, Fragment fragment, int containerId, boolean addToBackStack) {
        fragments.add(fragment);
        containerIds.put(fragment, containerId);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the newest fragment placed in the container, or, if none is tracked, the one the
     * manager shows there.
     */
    public static void removeFragment(FragmentManager fm, int containerId) {
        Fragment fragment = null;
        for (int i = fragments.size() - 1; i >= 0 && fragment == null; i--) {
            if (containerIds.get(fragments.get(i)) == containerId) {
                fragment = fragments.get(i);
            }
        }
        if (fragment == null) {
            fragment = fm.findFragmentById(containerId);
        }
        if (fragment != null) {
            fragments.remove(fragment);
            containerIds.remove(fragment);
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Pops the whole back stack and forgets every tracked fragment. A fragment still shown in the
     * content container is then found through the manager.
     */
    public static void clearAllBackStackFragments(FragmentManager fm) {
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragments.clear();
        containerIds.clear();
    }

    /**
     * The newest fragment still placed, or null when none is.
     */
    public static Fragment getCurrentFragment() {
        if (fragments.isEmpty()) {
            return null;
        }
        return fragments.get(fragments.size() - 1);
    }
}
