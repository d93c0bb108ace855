/*
 * Holds the privacy and security settings screen and a fragment for deleting browsing data. Some
 * choices go into a result intent for the calling activity; others are written straight to
 * MainActivity.settings. Turning on the lock switch starts a two-step pattern dialog: a first
 * drawing of four or more dots is kept as a SHA-1 hash, a second matching drawing is kept as a
 * string, and a last confirmation puts it in the result. DataFragment lists data categories and,
 * for some, swaps in a RecyclerView of entries that background tasks fill through main-thread
 * handlers. The activity and fragment share a static title view, clear button and overlay flag, so
 * back can close an entry list before it pops the fragment.
 */
package net.belvavio.browses;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.belvavio.browses.adapter.SetListAdapter;
import net.belvavio.browses.adapter.SiteListAdapter;
import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.model.BrowserDataCleaner;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.model.NamedLink;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.ColorSwitch;
import net.belvavio.browses.widget.LoadingDialog;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.SwipeDismissTouchListener;

public class SecurityActivity extends FragmentActivity {
   /**
    * Static so DataFragment, a static nested class, can set the screen title; onDestroy nulls it
    * so it does not keep a destroyed activity's view.
    */
   private static TextView titleView;
   /**
    * Button in the activity layout that DataFragment shows while an entry list is open and wires
    * to the delete confirmation for that list's permission type.
    */
   private static View clearBox;
   /**
    * True while DataFragment shows an entry list in place of its category list; onBackPressed
    * reads it to close that list instead of popping the fragment.
    */
   private static boolean overlayShown;

   /**
    * Collects the extras the caller reads (dnt, safe browsing and pattern changes); it is handed
    * to setResult only when back finishes the activity.
    */
   private Intent resultIntent;
   private Context context;
   protected PatternLockView patternView;
   private ColorSwitch lockSwitch;
   /**
    * Latest short-pattern toast, kept so a new one can cancel it rather than queue behind it.
    */
   private Toast toast;
   /**
    * SHA-1 hash of the first accepted drawing; null until a drawing of four or more dots is made,
    * then compared with each later drawing.
    */
   private String firstPattern;
   private MessageDialog patternDialog;
   /**
    * String form of the second drawing once it matches firstPattern; passed to confirmPattern when
    * the complete button is pressed.
    */
   private String confirmedPattern;

   public SecurityActivity() {
      // Runs in the constructor, before onCreate and setContentView, so the locale is in place
      // before any string or layout is loaded.
      BrowserViewUtils.applyLocale(this);
   }

   /**
    * Last step of pattern setup. The first button writes the pattern into the result extra. The
    * second unchecks the lock switch, whose listener then writes an empty pattern extra instead. A
    * null pattern leaves the extra as it was.
    */
   private void confirmPattern(String pattern) {
      MessageDialog dialog = new MessageDialog(this, this.getString(R.string.pattern_ex2));
      dialog.setButtonListeners(new OnClickListener() {
         public void onClick(View v) {
            if (pattern != null) {
               resultIntent.putExtra("pattern", pattern);
            }
            dialog.dismiss();
         }
      }, new OnClickListener() {
         public void onClick(View v) {
            lockSwitch.setChecked(false);
            dialog.dismiss();
         }
      });
      dialog.show();
   }

   /**
    * Adds the fragment over R.id.setView and puts the transaction on the back stack, so
    * onBackPressed finds an entry and pops it instead of finishing; commitAllowingStateLoss lets
    * the commit run even after state has been saved.
    */
   private void openFragment(int type) {
      Fragment fragment = this.createFragment(type);
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
      transaction.add(R.id.setView, fragment);
      transaction.addToBackStack((String)null);
      transaction.commitAllowingStateLoss();
   }

   /**
    * Only type 10 is mapped, to DataFragment; any other value returns null.
    */
   private Fragment createFragment(int type) {
      switch(type) {
         case 10:
            return new DataFragment();
         default:
            return null;
      }
   }

   /**
    * Starts the two-drawing flow from scratch: both pattern fields are reset, so a first drawing
    * left from an earlier attempt is never compared.
    */
   private void initPatternDialog() {
      this.confirmedPattern = null;
      this.firstPattern = null;
      this.patternDialog = new MessageDialog(this, "");
      this.patternDialog.setButtonListeners(new OnClickListener() {
         public void onClick(View v) {
            // The OK button's role comes from its current text. "Continue" follows a valid first
            // drawing and clears the view for the confirming drawing, hiding OK until it matches;
            // "complete" follows a match and moves on to confirmPattern; any other text cancels.
            if (patternDialog.getOkText().equals(getString(R.string.Continue))) {
               patternView.clearPattern();
               patternView.setEnabled(true);
               patternDialog.setOkText("");
               patternDialog.setOkEnabled(false);
               patternDialog.setTitle(getString(R.string.pattern_ex1));
            } else if (patternDialog.getOkText().equals(getString(R.string.complete))) {
               confirmPattern(confirmedPattern);
               patternDialog.dismiss();
            } else {
               patternDialog.cancel();
            }
         }
      }, new OnClickListener() {
         public void onClick(View view) {
            // After a first drawing under four dots the cancel button reads "again" and only
            // clears the view, keeping the dialog open; with any other text it cancels.
            if (patternDialog.getCancelText().equals(getString(R.string.again))) {
               patternView.clearPattern();
               patternDialog.setOkEnabled(false);
            } else {
               patternDialog.cancel();
            }
         }
      });
      this.patternDialog.setOnCancelListener(new OnCancelListener() {
         // Cancelling restores the earlier state: with no stored pattern the switch goes back off,
         // otherwise the stored pattern is put back in the result, replacing any empty pattern
         // extra written when the switch was turned off.
         public void onCancel(DialogInterface dialog) {
            if (MainActivity.settings.getStoredString("pattern").isEmpty()) {
               lockSwitch.setChecked(false);
            } else {
               resultIntent.putExtra("pattern", MainActivity.settings.getStoredString("pattern"));
            }
         }
      });
      this.patternView = new PatternLockView(this);
      // A fixed 280 by 280 dp square, converted to pixels and centred in the dialog.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainActivity.settings.dpToPx(280), MainActivity.settings.dpToPx(280));
      params.gravity = Gravity.CENTER;
      this.patternView.setLayoutParams(params);
      this.patternView.setBackgroundColor(this.getResources().getColor(R.color.setBackground));
      this.patternView.setTactileFeedbackEnabled(false);
      // The same listener instance is removed in onDestroy, which is why it lives in a final
      // field.
      this.patternView.addPatternLockListener(this.patternListener);

      this.patternDialog.setCustomView(this.patternView);
      this.patternDialog.setCancelText(this.getString(android.R.string.cancel));
      this.patternDialog.setOkText("");
      this.patternDialog.setTitle(this.getString(R.string.pattern_select));
      this.patternDialog.show();
      // OK starts disabled and without text, so nothing can be pressed until onComplete accepts a
      // drawing.
      this.patternDialog.setOkEnabled(false);
      this.patternDialog.getTitleView().setTextSize(14.0F);
   }

   /**
    * Back works in three levels: close an open entry list, else pop the data fragment and restore
    * the title, and only with an empty back stack finish with the result.
    */
   public void onBackPressed() {
      FragmentManager fm = this.getSupportFragmentManager();
      if (fm.getBackStackEntryCount() > 0) {
         if (overlayShown) {
            overlayShown = false;
            ((SecurityActivity.DataFragment)fm.getFragments().get(0)).closeList();
         } else {
            fm.popBackStack();
            titleView.setText(this.getString(R.string.security));
         }
      } else {
         // The extras gathered on this screen reach the caller only here, with result code 202.
         this.setResult(202, this.resultIntent);
         super.onBackPressed();
      }
   }

   public void onCreate(Bundle savedInstanceState) {
      // The white theme is used only when themeMode is 0 and contrast mode is off; setTheme must
      // run before super.onCreate and setContentView for the theme to take effect.
      int theme = MainActivity.themeMode == 0 && !MainActivity.contrastMode ? R.style.AppThemeWhite : R.style.AppTheme2;
      this.setTheme(theme);
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.security_main);
      this.resultIntent = new Intent();
      context = this;
      ((FrameLayout)this.findViewById(R.id.backBox)).setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            onBackPressed();
         }
      });
      titleView = (TextView)this.findViewById(R.id.securityTitle);
      clearBox = (FrameLayout)this.findViewById(R.id.clearBox);
      ColorSwitch cs = (ColorSwitch)this.findViewById(R.id.dntSwitch);
      // The switch shows the stored value, but changes only go into the result; "dntSwitch" marks
      // that the user changed it.
      cs.setChecked(MainActivity.settings.getBoolean("dnt", false));
      cs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            resultIntent.putExtra("dntSwitch", true);
            resultIntent.putExtra("dnt", isChecked);
         }
      });
      this.lockSwitch = (ColorSwitch)this.findViewById(R.id.lockSwitch);
      // The initial state is set before the listener is attached, so restoring it does not open
      // the pattern dialog.
      this.lockSwitch.setChecked(!MainActivity.settings.getStoredString("pattern").isEmpty());
      this.lockSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on always runs the full setup dialog; turning it off writes an
            // empty pattern to the result, which the caller gets on back.
            if (isChecked) {
               initPatternDialog();
            } else {
               resultIntent.putExtra("pattern", "");
            }
         }
      });
      ColorSwitch cs1 = (ColorSwitch)this.findViewById(R.id.safeSwitch);
      // Below API 26 the switch is fixed on and disabled, and its listener records nothing; from
      // 26 it shows the stored safeBrowsing value, defaulting to true.
      if (VERSION.SDK_INT < 26) {
         cs1.setEnabled(false);
         cs1.setChecked(true);
      } else {
         cs1.setChecked(MainActivity.settings.getBoolean("safeBrowsing", true));
      }
      cs1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (VERSION.SDK_INT >= 26) {
               resultIntent.putExtra("safeSwitch", true);
               resultIntent.putExtra("safe", isChecked);
            }
         }
      });
      ColorSwitch cs2 = (ColorSwitch)this.findViewById(R.id.blockSwitch);
      // Unlike the dnt and safe browsing switches, this one and the link switch save their value
      // to settings at once instead of going through the result intent.
      cs2.setChecked(MainActivity.settings.getBoolean("downloadBlockSwitch", true));
      cs2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MainActivity.settings.putBoolean("downloadBlockSwitch", isChecked);
         }
      });
      ColorSwitch cs3 = (ColorSwitch)this.findViewById(R.id.linkSwitch);
      cs3.setChecked(MainActivity.settings.getBoolean("linkSwitch", false));
      cs3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MainActivity.settings.putBoolean("linkSwitch", isChecked);
         }
      });
      ((LinearLayout)findViewById(R.id.securityData)).setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // 10 is the only type createFragment maps, giving the data deletion fragment.
            openFragment(10);
         }
      });
   }

   protected void onDestroy() {
      super.onDestroy();
      // patternView exists only if the pattern dialog was opened during this activity, hence the
      // null check.
      if (this.patternView != null) {
         this.patternView.removePatternLockListener(this.patternListener);
      }

      // The static references are cleared so they do not outlive this activity.
      titleView = null;
      clearBox = null;
   }

   /**
    * Every layout set through here gets the custom typeface, when one is loaded, applied to the
    * whole decor view.
    */
   public void setContentView(int layoutResID) {
      super.setContentView(layoutResID);
      if (MainActivity.customTypeface != null) {
         BrowserViewUtils.applyTypeface(this.getWindow().getDecorView(), MainActivity.customTypeface);
      }

   }

   /**
    * Drives the pattern dialog. onComplete checks against firstPattern before it checks length, so
    * the four-dot minimum applies only to the first drawing.
    */
   private final PatternLockViewListener patternListener = new PatternLockViewListener() {
      public void onProgress(List<PatternLockView.Dot> pattern) {
      }

      public void onStarted() {
      }

      public void onComplete(List<PatternLockView.Dot> pattern) {
         // The hash of the drawn dots is compared, not the dot list itself.
         String patternSha = PatternLockUtils.patternToSha1(patternView, pattern);
         // Example: a first drawing of five dots is stored as firstPattern; the same five dots
         // drawn again land here, keep the string form and switch OK to complete.
         if (firstPattern != null && firstPattern.equals(patternSha)) {
            confirmedPattern = PatternLockUtils.patternToString(patternView, pattern);
            patternView.setEnabled(false);
            patternDialog.setOkEnabled(true);
            patternDialog.setTitle(getString(R.string.pattern_complete));
            patternDialog.setOkText(getString(R.string.complete));
         } else if (firstPattern != null && !firstPattern.equals(patternSha)) {
            patternView.setCorrectStateColor(Color.parseColor("#C54966"));
            patternDialog.setTitle(getString(R.string.again));
         } else if (pattern.size() < 4) {
            if (toast != null) {
               toast.cancel();
            }

            // 0 is Toast.LENGTH_SHORT.
            toast = Toast.makeText(context, getString(R.string.pattern_min), 0);
            toast.show();
            patternView.setCorrectStateColor(Color.parseColor("#C54966"));
            patternDialog.setCancelText(getString(R.string.again));
         } else {
            // A valid first drawing is frozen and remembered; OK becomes Continue, whose handler
            // clears the view for the second drawing.
            patternView.setEnabled(false);
            firstPattern = patternSha;
            patternDialog.setOkEnabled(true);
            patternDialog.setCancelText(getString(android.R.string.cancel));
            patternDialog.setOkText(getString(R.string.Continue));
            patternDialog.setTitle(getString(R.string.pattern_mem));
         }

      }

      // Resets the state colour to white, undoing the red set after a short or mismatched drawing.
      public void onCleared() {
         patternView.setCorrectStateColor(ResourceUtils.getColor(context, R.color.white));
      }
   };

   /**
    * Shows data categories; picking one either asks to delete that data or opens a list of
    * entries. Entry lists are filled on readExecutor and shown through listHandler, and closeList
    * undoes what the show methods set up.
    */
   public static final class DataFragment extends Fragment {
      private ListView dataList;
      private RecyclerView simpleList;
      private SetListAdapter listAdapter;
      private LinearLayout clearAllButton;
      private SiteListAdapter siteAdapter;
      private LoadingDialog loadingDialog;
      private BrowserDataCleaner clearNow;
      /**
       * Core size 1 with an unbounded queue means the pool never grows past one thread, so tasks
       * run one after another in the order they were submitted.
       */
      private final ThreadPoolExecutor readExecutor = new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue());

      /**
       * Adds the sizes of the app cache directory and the cleaner's cache path, skipping either if
       * missing, then sends the formatted total to sizeHandler on the main thread.
       */
      private final Runnable cacheSizeTask = new Runnable() {
         @Override
         public void run() {
            long sum = 0L;

            File cacheDir = getContext().getCacheDir();
            if (cacheDir.exists()) {
               sum += clearNow.folderSize(cacheDir);
            }

            File app_cache = new File(clearNow.getCachePath());
            if (app_cache.exists()) {
               sum += clearNow.folderSize(app_cache);
            }

            // obtainMessage binds the message to sizeHandler, so sendToTarget delivers it there.
            Message msg = sizeHandler.obtainMessage();
            msg.obj = MainActivity.settings.formatSize(sum);
            msg.sendToTarget();
         }
      };

      /**
       * Offset of the next page read from the custom database; reset to 0 each time the ad or
       * block list opens.
       */
      private int adCount = 0;
      private final Runnable loadAdTask = new Runnable() {
         @Override
         public void run() {
            // The page depends on the adapter's permission type, "allow" or "custom", and starts
            // at offset adCount.
            final ArrayList<NamedLink> link = AdBlockDatabase.getCustomHelper().getPage(siteAdapter.getPermissionType(), adCount);
            // Items are added on the main thread; the refresh message is queued on the same
            // handler after this post, so it runs after the items are in.
            listHandler.post(new Runnable() {
               @Override
               public void run() {
                  siteAdapter.addItems(link);
               }
            });
            // Example: reaching the end of the list three times reads pages at offsets 0, 30 and
            // 60.
            adCount += 30;
            listHandler.sendEmptyMessage(-1);
         }
      };

      /**
       * Loads the whole list in one read; an empty result leaves the adapter and view untouched.
       */
      private final Runnable loadPasswordTask = new Runnable() {
         @Override
         public void run() {
            final ArrayList<NamedLink> link = MainActivity.historyDb.getAutoList();
            if (link.size() > 0) {
               listHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     siteAdapter.addItems(link);
                  }
               });
               listHandler.sendEmptyMessage(-1);
            }
         }
      };

      /**
       * Unlike the other loaders, the adapter is filled inside the origins callback, not through
       * listHandler.post.
       */
      private final Runnable loadGeoTask = new Runnable() {
         @Override
         public void run() {
            GeolocationPermissions.getInstance().getOrigins(new ValueCallback<Set<String>>() {
               @Override
               public void onReceiveValue(Set<String> strings) {
               ArrayList<NamedLink> link = new ArrayList<>();
               // Each origin becomes a row whose title is the origin string; its url is filled in
               // later by checkGeoPermissions.
               for (String url : strings) {
                  NamedLink item = new NamedLink();
                  item.setTitle(url);
                  link.add(item);
               }
               if (link.size() > 0) {
                  siteAdapter.addItems(link);
                  listHandler.sendEmptyMessage(-1);
                  // Runs only after the rows exist, since it walks the adapter items by index.
                  checkGeoPermissions();
               }
               }
            });
         }
      };

      /**
       * Built with the no-argument constructor, so it uses the looper of the thread that
       * constructs the fragment; background tasks update views through it.
       */
      private final Handler sizeHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            if (listAdapter != null) {
               // Row 2 is the cache row, the third row added in onActivityCreated; changing that
               // order would put the size on the wrong row. The null check skips messages that
               // arrive before the adapter exists.
               listAdapter.getItem(2).setAlias((String) msg.obj);
               listAdapter.notifyDataSetChanged();
            }
         }
      };

      // A negative what refreshes the whole list, otherwise only that row.
      private final Handler listHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            if (msg.what < 0) {
               siteAdapter.notifyDataSetChanged();
            } else {
               siteAdapter.notifyItemChanged(msg.what);
            }
         }
      };

      private boolean canLoad = false;
      // Loads the next page once scrolling stops at the end of the list.
      private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
               if (canLoad) {
                  readExecutor.execute(loadAdTask);
               }
            }
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
            int itemCount = layoutManager.getItemCount();

            int lastVisible = layoutManager.findLastVisibleItemPosition();

            // Example: with 30 items and last visible position 29, 30 <= 30 holds, so when
            // scrolling stops the next page loads.
            canLoad = (itemCount <= lastVisible + 1);
         }
      };

      /**
       * Passed to clearAll; recomputes the cache size unless the fragment has shut the executor
       * down, since a shut-down executor rejects new tasks.
       */
      private final BrowserDataCleaner.ClearCallback cleanCall = new BrowserDataCleaner.ClearCallback() {
         @Override
         public void onCleared() {
            if (!readExecutor.isShutdown()) {
               readExecutor.execute(cacheSizeTask);
            }
         }
      };

      public DataFragment() {
      }

      public void closeList() {
         // Undoes what the show methods set up: it hides the clear button, detaches the database
         // listener and scroll loader, and shows the main data list and its clear-all row again.
         clearBox.setVisibility(View.INVISIBLE);
         clearAllButton.setVisibility(View.VISIBLE);
         titleView.setText(this.getString(R.string.data_delete));
         siteAdapter.setListener((AdBlockDatabase.AllowCustomDatabase) null);
         siteAdapter.clearItems();
         simpleList.removeOnScrollListener(scrollListener);
         simpleList.removeAllViews();
         simpleList.setVisibility(View.GONE);
         dataList.setVisibility(View.VISIBLE);
      }

      /**
       * shutdown lets queued tasks finish but refuses new ones, which is why cleanCall checks
       * isShutdown.
       */
      public void onDestroy() {
         if (!readExecutor.isShutdown()) {
            readExecutor.shutdown();
         }
         super.onDestroy();
      }

      public void onResume() {
         super.onResume();
         // Recomputed each time the fragment resumes, so the cache row is current after returning
         // to it.
         readExecutor.execute(cacheSizeTask);
      }

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The layout holds both lists, the category ListView and the entry RecyclerView; they are
         // swapped by visibility, not replaced.
         View viewGroup = inflater.inflate(R.layout.security_data, container,false);
         this.clearAllButton = viewGroup.findViewById(R.id.clearAll);
         if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(this.clearAllButton, MainActivity.customTypeface);
         }
         this.listAdapter = new SetListAdapter(this.getContext());
         this.listAdapter.setShowData(true);
         this.dataList = viewGroup.findViewById(R.id.dataList);
         this.dataList.setAdapter(this.listAdapter);

         siteAdapter = new SiteListAdapter();
         simpleList = viewGroup.findViewById(R.id.simpleList);
         simpleList.setLayoutManager(new LinearLayoutManager(this.getContext()));
         // 1 is DividerItemDecoration.VERTICAL, drawing a line between rows.
         simpleList.addItemDecoration(new DividerItemDecoration(this.getContext(), 1));
         simpleList.setAdapter(siteAdapter);

         return viewGroup;
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // The second FontSpec argument is the key that the click listener switches on through
         // getUrl(); adding order gives positions 0 to 6, and sizeHandler relies on cache being
         // position 2.
         titleView.setText(this.getString(R.string.data_delete));
         FontSpec history = new FontSpec(this.getString(R.string.use_history), "history");
         this.listAdapter.addItem(history);
         FontSpec ck = new FontSpec(this.getString(R.string.cookie_data), "cookie");
         this.listAdapter.addItem(ck);
         FontSpec cache = new FontSpec(this.getString(R.string.cache_data), "cache");
         this.listAdapter.addItem(cache);
         FontSpec ps = new FontSpec(this.getString(R.string.passList), "password");
         this.listAdapter.addItem(ps);
         FontSpec gps = new FontSpec(this.getString(R.string.gps_list), "geo");
         this.listAdapter.addItem(gps);
         FontSpec ad = new FontSpec(this.getString(R.string.ad_list), "addAd");
         this.listAdapter.addItem(ad);
         FontSpec block = new FontSpec(this.getString(R.string.ad_block), "blockAd");
         this.listAdapter.addItem(block);
         this.listAdapter.notifyDataSetChanged();
         MainActivity.settings.fitListHeight(this.dataList);
         this.dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               Context context = view.getContext();
               String url = listAdapter.getItem(position).getUrl();
               // history, cookie and cache ask for confirmation and delete; password, geo, addAd
               // and blockAd open an entry list instead.
               switch(url) {
                  case "history":
                     confirmHistoryDelete(context);
                     break;
                  case "cookie":
                     confirmCookieDelete(context);
                     break;
                  case "cache":
                     confirmCacheDelete(context);
                     break;
                  case "password":
                     showPasswordList();
                     break;
                  case "geo":
                     showGpsList();
                     break;
                  case "addAd":
                     showAdList();
                     break;
                  case "blockAd":
                     showBlockList();
                     break;
               }
            }
         });
         this.clearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               confirmAllDelete(view.getContext());
            }
         });
         // The shared clear button acts on whatever list is open, chosen by the permission type
         // its show method set; any other type does nothing.
         SecurityActivity.clearBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               String url = siteAdapter.getPermissionType();
               Context context = view.getContext();

               if(url.equals("allow")) {
                  confirmAdDelete(context);
               } else if(url.equals("custom")) {
                  confirmBlockDelete(context);
               } else if(url.equals("geo")) {
                  confirmGpsDelete(context);
               } else if(url.equals("pw")) {
                  confirmPasswordDelete(context);
               }
            }
         });
      }

      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Created here, before onCreateView and onResume, so cacheSizeTask can use clearNow from
         // the first resume.
         this.loadingDialog = new LoadingDialog(this.getContext());
         this.clearNow = new BrowserDataCleaner(this.getContext());
      }

      /**
       * Each confirm method has the same shape: the first button deletes, shows a toast and
       * dismisses; the second only dismisses.
       */
      private void confirmHistoryDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.history_data_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               clearNow.clearSession();
               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmCookieDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.cookie_data_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               clearNow.clearWebData();
               // Besides the cleaner's web data, WebView web storage is deleted for all origins.
               WebStorage.getInstance().deleteAllData();

               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmAllDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.all_user_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               // The loading dialog is shown and dismissed within this one click handler, around
               // the run of cleaner calls; clearAll reports back through cleanCall, which
               // refreshes the cache size.
               loadingDialog.show();
               clearNow.clearSession();
               clearNow.clearWebData();
               clearNow.clearAll(cleanCall);
               clearNow.clearLocation();
               clearNow.persistPrefs();
               clearNow.resetPrefs();
               loadingDialog.dismiss();

               Toast.makeText(view.getContext(), getString(R.string.all_user_deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmCacheDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, getString(R.string.cache_data_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               clearNow.clearAll(cleanCall);
               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmAdDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.ad_data_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               // The visible rows are cleared first, then persistPrefs runs; the block, geo and
               // password lists follow the same shape with resetPrefs, clearLocation and
               // flushSession.
               siteAdapter.clearItems();
               siteAdapter.notifyDataSetChanged();
               clearNow.persistPrefs();

               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmBlockDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.ad_block_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               siteAdapter.clearItems();
               siteAdapter.notifyDataSetChanged();
               clearNow.resetPrefs();

               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmGpsDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.gps_user_delete));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               siteAdapter.clearItems();
               siteAdapter.notifyDataSetChanged();
               clearNow.clearLocation();

               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      private void confirmPasswordDelete(Context context) {
         MessageDialog dialog = new MessageDialog(context, this.getString(R.string.delAllPass));
         dialog.setButtonListeners(new OnClickListener() {
            public void onClick(View view) {
               siteAdapter.clearItems();
               siteAdapter.notifyDataSetChanged();
               clearNow.flushSession();

               Toast.makeText(view.getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
               dialog.dismiss();
            }
         }, new OnClickListener() {
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         dialog.show();
      }

      /**
       * Opens the allowed-sites list. overlayShown makes back close it through closeList. The
       * adapter gets the custom database as its listener and "allow" as its type, which loadAdTask
       * and the clear button both read.
       */
      private void showAdList() {
         overlayShown = true;
         dataList.setVisibility(View.GONE);
         clearAllButton.setVisibility(View.GONE);
         titleView.setText(this.getString(R.string.ad_list));

         siteAdapter.setListener(AdBlockDatabase.getCustomHelper());
         siteAdapter.setPermissionType("allow");

         SecurityActivity.clearBox.setVisibility(View.VISIBLE);
         simpleList.setVisibility(View.VISIBLE);
         // Only the ad and block lists page on scroll; closeList removes this listener again.
         simpleList.addOnScrollListener(scrollListener);
         SwipeDismissTouchListener selection = new SwipeDismissTouchListener(simpleList, new SwipeDismissTouchListener.DismissCallback() {
            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortPositions) {
               // Each dismissed position is removed from the adapter, and canDismiss lets every
               // row be swiped.
               for (int pos : reverseSortPositions) {
                  siteAdapter.removeItem(pos);
               }
            }

            @Override
            public boolean canDismiss(int position) {
               return true;
            }
         });
         simpleList.setOnTouchListener(selection);

         // Paging restarts from offset 0 for each list that is opened.
         adCount = 0;
         readExecutor.execute(loadAdTask);
      }

      /**
       * The geo list sets no database listener and no scroll paging, since all origins arrive in
       * one callback.
       */
      private void showGpsList() {
         overlayShown = true;
         dataList.setVisibility(View.GONE);
         clearAllButton.setVisibility(View.GONE);
         titleView.setText(this.getString(R.string.gps_list));
         siteAdapter.setPermissionType("geo");

         SecurityActivity.clearBox.setVisibility(View.VISIBLE);
         simpleList.setVisibility(View.VISIBLE);
         SwipeDismissTouchListener selection = new SwipeDismissTouchListener(simpleList, new SwipeDismissTouchListener.DismissCallback() {
            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortPositions) {
               for (int pos : reverseSortPositions) {
                  siteAdapter.removeItem(pos);
               }
            }

            @Override
            public boolean canDismiss(int position) {
               return true;
            }
         });
         simpleList.setOnTouchListener(selection);

         readExecutor.execute(loadGeoTask);
      }

      /**
       * One asynchronous query per row; the captured index lets each callback refresh only its own
       * row through listHandler, and a null answer leaves the row as it was. Example: an allowed
       * origin at row 3 gets url "1" and refreshes row 3; a denied one gets "0".
       */
      private void checkGeoPermissions() {
         List<NamedLink> list = siteAdapter.getItems();
         for (int i=0;i<list.size();i++) {
            NamedLink item = list.get(i);
            final int index = i;
            GeolocationPermissions.getInstance().getAllowed(item.getTitle(), new ValueCallback<Boolean>() {
               @Override
               public void onReceiveValue(Boolean aBoolean) {
                  if (aBoolean != null) {
                     item.setUrl(String.valueOf(aBoolean ? 1 : 0));
                     listHandler.sendEmptyMessage(index);
                  }
               }
            });
         }
      }

      /**
       * Same steps as showAdList but with type "custom", so loadAdTask reads pages for that type
       * and the clear button calls confirmBlockDelete.
       */
      private void showBlockList() {
         overlayShown = true;
         dataList.setVisibility(View.GONE);
         clearAllButton.setVisibility(View.GONE);
         titleView.setText(this.getString(R.string.ad_block));

         siteAdapter.setListener(AdBlockDatabase.getCustomHelper());
         siteAdapter.setPermissionType("custom");

         SecurityActivity.clearBox.setVisibility(View.VISIBLE);
         simpleList.setVisibility(View.VISIBLE);
         simpleList.addOnScrollListener(scrollListener);
         SwipeDismissTouchListener selection = new SwipeDismissTouchListener(simpleList, new SwipeDismissTouchListener.DismissCallback() {
            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortPositions) {
               for (int pos : reverseSortPositions) {
                  siteAdapter.removeItem(pos);
               }
            }

            @Override
            public boolean canDismiss(int position) {
               return true;
            }
         });
         simpleList.setOnTouchListener(selection);

         adCount = 0;
         readExecutor.execute(loadAdTask);
      }

      /**
       * Password list with type "pw", loaded once by loadPasswordTask without scroll paging.
       */
      private void showPasswordList() {
         overlayShown = true;
         dataList.setVisibility(View.GONE);
         clearAllButton.setVisibility(View.GONE);
         titleView.setText(this.getString(R.string.passList));
         siteAdapter.setPermissionType("pw");

         SecurityActivity.clearBox.setVisibility(View.VISIBLE);
         simpleList.setVisibility(View.VISIBLE);
         SwipeDismissTouchListener selection = new SwipeDismissTouchListener(simpleList, new SwipeDismissTouchListener.DismissCallback() {
            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortPositions) {
               for (int pos : reverseSortPositions) {
                  siteAdapter.removeItem(pos);
               }
            }

            @Override
            public boolean canDismiss(int position) {
               return true;
            }
         });
         simpleList.setOnTouchListener(selection);

         readExecutor.execute(loadPasswordTask);
      }
   }
}
