/*
 * Shows the news list fetched from the server once the fragment's activity is created.
 * NewsLoadTask asks ApiClient for the AllNotification path with a GET and parses the "select"
 * array into seven parallel lists. onPostExecute then passes six of those lists to NewsAdapter.
 * Any failure, including ApiClient returning an error message instead of JSON, ends as "error" and
 * a no-news toast. The resumed flag from onResume and onPause keeps a late result from touching a
 * paused fragment.
 */
package com.quamerex.mikrotek_manager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    View rootView;
    ListView newsList;
    private boolean resumed = false;

    // Chargement des news
    private void loadNews() {
        new NewsLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_300,
                container, false);
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Liste des news
        newsList = (ListView) rootView.findViewById(R.id.list_300);

        // News loads once for each onActivityCreated and is never reloaded by onResume.
        loadNews();

    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

    }

    //الالية المسؤلة عن تحميل الاخبار
    private class NewsLoadTask extends AsyncTask<Void, Void, String> {


        /**
         * Index i of every list comes from the same JSON element. The lists are created in
         * onPreExecute before doInBackground fills them.
         */
        ArrayList ids, bodies, imagePaths, topics, dates, actionNames, actionContents;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ids = new ArrayList();
            topics = new ArrayList();
            bodies = new ArrayList();
            imagePaths = new ArrayList();
            dates = new ArrayList();
            actionNames = new ArrayList();
            actionContents = new ArrayList();
        }

        @Override
        protected String doInBackground(Void... params) {

            String returnedResult;

            try {

                // A new client each time starts its retry counter at zero, so each load gets one
                // retry.
                ApiClient apiClient = new ApiClient();
                //الاتصال بصفحة الويب وقرائتها
                String getDataResult = apiClient.request("",
                        "AllNotification", 1);

                // If request returned an exception message instead of JSON, parsing throws here
                // and the catch reports "error".
                JSONObject json = new JSONObject(getDataResult);

                JSONArray data = json.getJSONArray("select");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject c = data.getJSONObject(i);
                    // ids is filled only so onPostExecute can count the items; it is not passed to
                    // the adapter.
                    ids.add(c.getString("id"));
                    topics.add(c.getString("topic"));
                    bodies.add(c.getString("body"));
                    imagePaths.add(c.getString("imagePath"));
                    // A timestamp whose time part is exactly midnight keeps only its date part;
                    // any other time is left whole.
                    dates.add(c.getString("created_at").replace(" 00:00:00", ""));
                    actionNames.add(c.getString("action_name"));
                    actionContents.add(c.getString("action_content"));

                }

                returnedResult = "OK";
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "300_Get_News", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                returnedResult = "error";
            }

            return returnedResult;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (resumed) {

                if (!result.equals("error")) {

                    // An empty array shows the same no-news toast as an error.
                    if (ids.size() > 0) {
                        NewsAdapter newsAdapter = new NewsAdapter(getActivity(), topics, bodies, imagePaths, dates, actionNames, actionContents);
                        newsList.setAdapter(newsAdapter);
                    } else {
                        Toast.makeText(
                                getActivity(),
                                R.string.no_news,
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.no_news,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
