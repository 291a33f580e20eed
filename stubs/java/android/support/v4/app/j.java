// Stand-in for the support library's Fragment (served only as an AAR, and called here by short
// names): each short name hands the work on to the platform's android.app.Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class j extends android.app.Fragment {
    /** Creates the fragment's view. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Created. */
    public void a(Bundle savedInstanceState) {
    }

    /** Host activity created. */
    public void d(Bundle savedInstanceState) {
    }

    /** Saves state. */
    public void e(Bundle outState) {
    }

    /** Attached to its activity. */
    public void a(Activity activity) {
    }

    /** Detached. */
    public void b() {
    }

    /** Resumed. */
    public void p() {
    }

    /** Paused. */
    public void q() {
    }

    /** Creates the options menu. */
    public void a(Menu menu, MenuInflater inflater) {
    }

    /** An options item was selected. */
    public boolean a(MenuItem item) {
        return false;
    }

    /** An activity result. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    public final void c(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public final void a(Intent intent) {
        startActivity(intent);
    }

    public final android.support.v7.app.d h() {
        return (android.support.v7.app.d) getActivity();
    }

    public final Context g() {
        return getActivity();
    }

    public final Resources i() {
        return getResources();
    }

    public final boolean j() {
        return isAdded();
    }

    public final String a(int resId) {
        return getString(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }

    @Override
    public void onResume() {
        super.onResume();
        p();
    }

    @Override
    public void onPause() {
        super.onPause();
        q();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
