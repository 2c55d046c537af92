/*
 * Search screen over a dictionary's headwords. Every edit of the search field and every resume
 * builds a URL, saves it in _url and hands it to the engine through processURL. The engine answers
 * through the callbacks. listUpdated refills the list, scrollList moves it and setSearchText
 * brings the field into line. canResubmitOperation retries the saved URL.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;

/**
 * The launcher: the headwords of the dictionary of its URL (the current one when it names none)
 * and a search field; typing scrolls the list to the text, a tap opens that word's article.
 */
public class ListActivity extends DictionaryActivity
{
  private EditText _search;
  private ListView _list;
  /* the URL last handed to the engine, submitted again when its dictionary has come */
  private String _url;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list);
    _search = (EditText) findViewById(R.id.search);
    _list = (ListView) findViewById(R.id.words);
    _search.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      public void afterTextChanged(Editable s)
      {
        // The -1 is ignored because the text is not null; typing "cat" sends "<id>?t=cat&o=0&a=0".
        show(url(s.toString(), -1));
      }
    });
    _list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Null text with the row's position gives "<id>?o=0&a=0&i=<position>", which asks for the
        // main article at that row.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url(null, position)), getApplicationContext(), ArticleActivity.class));
      }
    });
  }

  /**
   * "<id>?" and a query that shows: the list at text, or the main article at index when text is null.
   */
  String url(String text, int index)
  {
    QueryBuilder builder = new QueryBuilder();
    // Text and index are never both set, so a URL names either a list position or an article.
    if (text != null)
      builder.setText(text);
    else
      builder.setIndex(index);
    builder.setOperation((byte) 0);
    builder.setArticleType((byte) 0);
    return getDictionaryId() + '?' + builder.toString();
  }

  void show(String url)
  {
    _url = url;
    processURL(url);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // back on this screen, the list as it was left
    Uri uri = getIntent().getData();
    // A URL already shown wins over the intent's URL, and the bare dictionary id is the last
    // fallback.
    show(_url != null ? _url : uri != null ? uri.toString() : getDictionaryId());
  }

  @Override
  public void canResubmitOperation()
  {
    // Retries only while still waiting, so a URL that has been answered is not sent twice.
    if (isWaitingResult())
      processURL(_url);
  }

  @Override
  public void listUpdated()
  {
    _list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MSDictApp.getEngine().getHeadwords(getDictionaryId())));
  }

  @Override
  public void scrollList(int index)
  {
    _list.setSelection(index);
  }

  @Override
  public void setSearchText(String text)
  {
    // only a change, so that the field's own watcher does not ask again
    if (!text.equals(_search.getText().toString()))
      _search.setText(text);
  }
}
