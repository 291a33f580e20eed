/*
 * Lists the mangas whose names are stored in the "RECENT" list from AppUtils.getManager, resolving
 * each through MangaStore. Every onResume starts RecentTask, which reads the list off the UI
 * thread, then replaces the adapter contents and drops the loading footer. The clear menu action
 * stores an empty list and empties the shown items.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.adapter.MangaAdapter;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

public final class RecentFragment extends Fragment {
    private MangaAdapter adapter;
    private ArrayList<Manga> items;
    private ListView listView;
    private View footerView;
    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of RecentFragment.
     */
    public static RecentFragment newInstance () {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }


    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_recent, container, false);
        // Without this the fragment's menu items, including the clear action, never reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        listView = (ListView)ret.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading,null,false);
        adapter = new MangaAdapter(getActivity(), items,-1);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        return ret;
    }

    @Override
    public final void onResume () {
        // Reloaded on every resume so changes to the stored list made elsewhere show on return;
        // the task ignores its empty argument array.
        new RecentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        super.onResume();
    }


    @Override
    public final boolean onOptionsItemSelected (MenuItem item) {
        // Both the stored list and the shown items are emptied, and the event is still passed on
        // to super.
        if(item.getItemId()==R.id.action_clear){
            ArrayList<String> list = new ArrayList<>();
            AppUtils.getManager(getActivity()).putList("RECENT",list);
            items.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onAttach (Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(4);
    }
    final class RecentTask extends AsyncTask {
        private RecentFragment owner;

        private RecentTask(){
            owner = RecentFragment.this;
        }
        @Override
        protected final Object doInBackground (Object[] params) {

            return loadRecent();
        }
        @Override
        protected final void onPostExecute (Object result) {
            ArrayList<Manga> r = (ArrayList<Manga>) result;

            // Clearing first makes each reload replace the rows rather than append duplicates.
            owner.items.clear();
            owner.items.addAll(r);
            owner.adapter.notifyDataSetChanged();
            // The footer shows only until the first load finishes; the count check keeps later
            // reloads from removing it again.
            if(owner.listView.getFooterViewsCount()>0)owner.listView.removeFooterView(owner.footerView);
        }

        @Override
        protected final void onPreExecute () {

        }
        private ArrayList<Manga> loadRecent(){
            ArrayList<Manga> ret = new ArrayList<>();
            try {
                // Names with no MangaStore entry are skipped; an exception ends the loop and
                // returns the mangas resolved so far.
                for( String s : AppUtils.getManager(owner.getActivity()).getList("RECENT")){

                    Manga m = MangaStore.get(s);
                    if(m!=null) {
                        ret.add(m);
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return ret;
        }
    }
}
