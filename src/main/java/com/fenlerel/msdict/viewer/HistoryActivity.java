/*
 * Shows the saved history as a plain list of words in a ListView built in code. A tap opens that
 * entry's URI in ArticleActivity and finishes this screen, so Back skips the history.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.history.AndroidHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The words looked up, newest first; a tap opens that word's article in place of this screen.
 */
public class HistoryActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Read once, and final, so the click listener uses the same entries that the list shows.
    final AndroidHistory history = MSDictApp.readHistory();
    List<String> words = new ArrayList<String>();
    for (int i = 0; i < history.size(); i++)
      words.add(history.getWord(i));
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        startActivity(new Intent(Intent.ACTION_VIEW, history.getUri(position), getApplicationContext(), ArticleActivity.class));
        finish();
      }
    });
    setContentView(list);
  }
}
