/*
 * Shows one dictionary article in an ArticleView and serves as that view's link listener, image
 * loader and image drawer. onResume passes the intent's URI to processURL, and the results come
 * back through callbacks: loadDocument, documentNotFound and imageLoaded. onStop saves the first
 * visible character offset into the intent, and loadDocument uses it to restore the scroll
 * position when the article is shown again. Links and menu actions start further ArticleActivity
 * instances for a result, and the returned intent becomes the target of the forward menu item.
 * Images are cached by source string; an audio query gets a placeholder bitmap at once, and its
 * real bitmap is fetched later.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;
import java.util.HashMap;

public class ArticleActivity extends DictionaryActivity implements ArticleView.OnLinkListener, IMSVImageLoader, ArticleView.ImageDrawer
{
  /**
   * These three keys name intent extras; only FIRST_VISIBLE_CHAR_OFFSET is read or written in this
   * class.
   */
  protected static final String FIRST_VISIBLE_CHAR_OFFSET = "com.fenlerel.msdict.viewer.FirstVisibleCharOffset";
  protected static final String ANCHOR_OFFSET = "com.fenlerel.msdict.viewer.AnchorOffset";
  protected static final String CURSOR_OFFSET = "com.fenlerel.msdict.viewer.CursorOffset";
	
  private static final String A_BULLET = "A";
  private static final String E_BULLET = "E";
  private static final String I_BULLET = "I";
  private static final String UK_SOUND = "AUK";
  private static final String US_SOUND = "AUS";
  private static final String ARTICLE_SOUND = "Play";
  
  /**
   * The one request code used for every child activity; onActivityResult does not check it.
   */
  protected static int REQUEST_FORWARD = 0;
  /**
   * Intent returned by the last child activity, replayed by the forward menu item; while it is
   * null, forward is disabled.
   */
  Intent _forwardIntent = null;
  
  /**
   * Keyed by image source; for audio queries the key is "?" plus the query, which is the same key
   * imageLoaded rebuilds.
   */
  HashMap<String, BitmapMSVImage> _images = new HashMap<String, BitmapMSVImage>(); 

  public void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage infoImage)
  {
    // Assumes every image came from GetImage, which creates only BitmapMSVImage instances.
    BitmapMSVImage image = (BitmapMSVImage) infoImage;
    canvas.drawBitmap(image.getBitmap(), x, y, paint);
  }

  MSVStyle GetBuyOnlineStyle()
  {
      MSVStyle style = new MSVStyle();
      style.leftMargin = 10;
      style.rightMargin = 10;
      style.topMargin = 30;
      style.textColor = 0xFF;
      style.textDecoration = 1;
      style.alignment = 2;
      style.fontSize = 3;
      style.mask = 8726;
      return style;
  }
  
  /**
   * Returns the cached image when there is one; otherwise it builds and caches images for audio
   * queries and the fixed bullet and sound names, and returns null for anything else, including a
   * "?" query that is not type 2.
   */
  public IMSVImage GetImage(String source) throws Exception
  {
    if (_images.containsKey(source))
    {
      return _images.get(source);
    }
    else if ((source.length() > 1) && (source.charAt(0) == '?'))
    {
      QueryParser qp = new QueryParser();
      /* article type 2: audio */
      if (qp.Parse(source.substring(1)) && (2 == qp.articleType()))
      {
        // A placeholder is returned now; imageLoaded later swaps in the real bitmap on this same
        // cached object.
        BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.missing_image));
        _images.put(source, image);

        class Executor implements Runnable
        {
          String _url;
          
          public Executor(String url)
          {
            _url = url;
          }
          
          @Override
          public void run() 
          {
            processURL(_url);
          }
        }
        
        // Posting defers processURL until the current call, such as a layout pass asking for the
        // image, has returned.
        new Handler().post(new Executor(source));
        return image;
      }
    }
    else if (source.equals(A_BULLET))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.a));
      _images.put(source, image);
      return image;
    }
    else if (source.equals(E_BULLET))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.e));
      _images.put(source, image);
      return image;
    }
    else if (source.equals(I_BULLET))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.i));
      _images.put(source, image);
      return image;
    }
    else if (source.equals(UK_SOUND))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.auk));
      _images.put(source, image);
      return image;
    }
    else if (source.equals(US_SOUND))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.aus));
      _images.put(source, image);
      return image;
    }
    else if (source.equals(ARTICLE_SOUND))
    {
      BitmapMSVImage image = new BitmapMSVImage(BitmapFactory.decodeResource(getResources(), R.drawable.play));
      _images.put(source, image);
      return image;
    }

    return null;
  }
  
  MSVStyle GetRegistrationStyle()
  {
      MSVStyle style = new MSVStyle();
      style.leftMargin = 10;
      style.rightMargin = 10;
      style.topMargin = 10;
      style.textColor = 0xFF0000;
      style.mask = 514;
      return style;
  }

  protected void ShowPopupText(int stringId)
  {
    Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    return;
  }
  
  /**
   * With a null value the list opens on the bare dictionary id; otherwise a query is appended,
   * e.g. "cat" gives the id + "?" + the builder's text-search query with operation 0 and article
   * type 0. CLEAR_TOP brings back an existing ListActivity rather than stacking a new one.
   */
  void activateList(String value)
  {
    Intent intent = new Intent(this, ListActivity.class);
    String url = getDictionaryId();
    if (value != null)
    {
      QueryBuilder builder = new QueryBuilder();
      builder.setText(value);
      builder.setOperation((byte) 0);
      builder.setArticleType((byte) 0);
      url += '?' + builder.toString();
    }
    intent.setData(Uri.parse(url));
    intent.putExtra("called_from_outer_space", false);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }
  
  public void audioStateLoaded(String word, MSTalkingDictionaryManager.EWordState state){}
  
  @Override
  public void canResubmitOperation()
  {
    // The request from the intent is repeated only while a result is still awaited.
    if (isWaitingResult())
    {
      Intent intent = getIntent();
      Uri uri = intent.getData();
      if (uri != null)
        processURL(uri.toString());
    }
  }
  
  @Override
  public void documentNotFound(String word)
  {    
    MSVStyle style = new MSVStyle();
    style.rightMargin = 2;
    style.leftMargin = 2;
    style.topMargin = 2;
    style.bottomMargin = 2;
    style.textColor = 0x808080;
    style.mask = 514;

    // A minimal document: a root node of type 0 carrying the grey style, with one type 1 child
    // holding the message.
    MSVDocumentNode root = MSVDocumentNode.Create(0);    
    root.SetStyle(style);
    MSVDocumentNode header = root.AppendChild(1);
    header.SetText(getString(R.string.word_not_found));
    ArticleView articleView = (ArticleView)findViewById(R.id.article);
    articleView.setDocument(root);    
  }

  @Override
  public void imageLoaded(String source, InputStream data)
  {
    Bitmap bmp = BitmapFactory.decodeStream(data);
    Uri uri = Uri.parse(source);
    // The key is rebuilt from the source's encoded query so that it matches the "?query" key
    // GetImage stored.
    String key = "?" + uri.getEncodedQuery();
    BitmapMSVImage img = _images.get(key);
    img.setBitmap(bmp);
    ArticleView articleView = (ArticleView)findViewById(R.id.article);
    // The bitmap size may differ from the placeholder, so the layout is recomputed.
    articleView.relayout();
  }
  
  @Override
  public void listUpdated()
  {
  }
  
  @Override
  public void loadDocument(String word, MSVDocumentNode root, String source)
  {
    ArticleView articleView = (ArticleView)findViewById(R.id.article);
    articleView.enableWordScrolling(!isDictionarySpecialized());
    articleView.setDocument(root);

    Uri uri = Uri.parse(source);
    Intent intent = getIntent();
    intent.setData(uri);
    // The shown URI goes back as this activity's result, and the caller's onActivityResult stores
    // it as its forward target.
    setResult(Activity.RESULT_OK, intent);
    
    // -1 means no saved position. A positive offset scrolls straight there, 0 stays at the top,
    // and a negative one falls back to the URI fragment, tried first decoded and then encoded.
    int offset = intent.getIntExtra(FIRST_VISIBLE_CHAR_OFFSET, -1);
    if (offset > 0)
      articleView.MoveTo(offset);
    else if (offset < 0)
    {
      String fragment = uri.getFragment();
      if (fragment != null)
      {
        offset = articleView.getDocView().getOffsetByAnchorName(fragment);
        if (offset < 0)
        {
          fragment = uri.getEncodedFragment();
          offset = articleView.getDocView().getOffsetByAnchorName(fragment);
        }
        if (offset > 0)
          articleView.MoveTo(offset);
      }
    }

    String title = word;
    // History and the search text are updated only for a named word; the title gains " - " and the
    // dictionary name only when that name is known.
    if (title != null)
    {
      MSDictApp.getApp().setSearchText(word);
      
      AndroidHistory history = MSDictApp.readHistory();
      history.add(Uri.parse(source), word);
      MSDictApp.writeHistory(history);      
            
      String dictName = getDictionaryName();
      if (dictName != null)
        title = word + " - " + getDictionaryName();

    }
    setTitle(title);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Stored whatever the request or result code; a null data simply disables forward.
    _forwardIntent = data;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.article);
    ArticleView articleView = (ArticleView)findViewById(R.id.article);
    articleView.setOnLinkListener(this);
    articleView.setImageLoader(this);
    articleView.setImageDrawer(this);
    articleView.requestFocus();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    Intent intent = getIntent();
    // A search intent goes straight on to the list with the query text.
    if (intent.getAction().equals(Intent.ACTION_SEARCH))
      activateList(intent.getStringExtra(SearchManager.QUERY));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.article_menu, menu);
    return true;
  }
  
  @Override
  public void onLink(String source) 
  {
    Uri uri = Uri.parse(source);
    // msdict URIs go to the system as a VIEW intent; "#name" scrolls within this article; audio
    // queries are run here; anything else opens a new article for a result.
    if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("msdict")))
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    }
    else
    {
      if (source.startsWith("#"))
      {
        ArticleView articleView = (ArticleView)findViewById(R.id.article);
        int offset = articleView.getDocView().getOffsetByAnchorName(source.substring(1));
        if (offset >= 0)
          articleView.MoveTo(offset);
      }
      else
      {
        if (Query.isAudioQuery(source))
          processURL(uri.toString());
        else
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source), getApplicationContext(), ArticleActivity.class);
          startActivityForResult(intent, REQUEST_FORWARD);
        }          
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId()) 
    {
      case R.id.history:      
        startActivityForResult(new Intent(ArticleActivity.this, HistoryActivity.class), REQUEST_FORWARD);
        break;
        
      case R.id.list:
        activateList(MSDictApp.getSearchText());
        break;
        
      case R.id.back:
        finish();
        break;
        
      case R.id.forward:
        // Relies on onPrepareOptionsMenu enabling this item only when _forwardIntent is non-null.
        startActivityForResult(_forwardIntent, REQUEST_FORWARD);
        break;
        
      case R.id.open_toc:
      {
        QueryBuilder builder = new QueryBuilder();
        builder.setIndex(0);
        builder.setArticleType((byte) 1);
        builder.setOperation((byte) 0);
        // The table of contents is article index 0, type 1, operation 0, addressed by a relative
        // "?" URI with no dictionary id.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("?" + builder.toString()), getApplicationContext(), ArticleActivity.class);
        startActivityForResult(intent, REQUEST_FORWARD);
      } break;
      
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }    
    return result;
  }
  
  @Override 
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem forward = menu.findItem(R.id.forward);
    forward.setEnabled(_forwardIntent != null);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Uri uri = getIntent().getData();
    if (uri != null)
      processURL(uri.toString());
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    ArticleView articleView = (ArticleView)findViewById(R.id.article);
    // Saved before ClearContent empties the view, so onResume and loadDocument can restore the
    // position.
    int offset = articleView.getDocView().FirstVisibleCharOffset(); 
    getIntent().putExtra(FIRST_VISIBLE_CHAR_OFFSET, offset);
    
    articleView.ClearContent();
  }
  
  @Override
  public void onWord(String word, String sourceDictionary)
  {
    // Uses the related dictionary when sourceDictionary names one that is found, else this
    // dictionary; with no dictionary id at all, the URL is just the "?" query, built with
    // operation 2.
    String url = getDictionaryId();
    if (sourceDictionary != null)
    {  
      DictDescriptor dictDesc = MSDictApp.getEngine().findRelatedDictionary(getDictionaryId(), sourceDictionary);
      if (dictDesc != null)
        url = dictDesc.getId();
    }
    
    QueryBuilder builder = new QueryBuilder();
    builder.setText(word);
    builder.setOperation((byte) 2);
    String query = "?" + builder.toString();
    if (url != null)
      url += query;
    else
      url = query; 
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getApplicationContext(), ArticleActivity.class);
    startActivityForResult(intent, REQUEST_FORWARD);
  }
  
  @Override
  public void scrollList(int offset)
  {
  }
  
  @Override
  public void setSearchText(String word)
  {
  }  
}
