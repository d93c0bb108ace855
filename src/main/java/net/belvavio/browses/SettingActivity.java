/*
 * Hosts the settings screen: a root list of links and switches, where each sub-screen is a
 * fragment that replaces the setView container and is pushed on the back stack. Setting values are
 * shared through static fields of the activity. Null means "not loaded yet": each fragment's
 * onCreate fills the values it uses from MainActivity.settings, and onDestroy clears them all so
 * the next visit reloads them. A change is either written straight to MainActivity.settings or
 * recorded as an extra on the static resultIntent. That intent is returned with result code 201
 * when the user backs out of the root screen, or when a fragment finishes the activity itself. A
 * back press first lets the visible fragment close an inner panel, then pops the stack, and only
 * then ends the activity.
 */
package net.belvavio.browses;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.adapter.FavorIconAdapter;
import net.belvavio.browses.adapter.SetListAdapter;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.model.SearchEngines;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.FolderDialog;
import net.belvavio.browses.widget.LoadingDialog;
import net.belvavio.browses.widget.MessageDialog;

public class SettingActivity extends FragmentActivity {
	/**
	 * Shared by the activity and every nested fragment. It is created fresh in onCreate and
	 * collects extras as settings change, so one result carries every edit made during this visit.
	 */
	static Intent resultIntent;
	private TextView startPageText;
	/**
	 * These views are static so the static nested fragments can update the root screen's summaries
	 * and the shared title bar. They are set in onCreate and cleared in onDestroy.
	 */
	private static TextView fontSizeText;
	private static TextView searchEngineText;
	private static TextView titleText;
	/**
	 * Language code of the current locale, set in onCreate. Fragments pick locale-specific list
	 * entries by comparing it with codes such as "ko".
	 */
	private static String language = "";
	/**
	 * Boxed so that null can mean "not loaded". The fragment that owns each value fills it lazily
	 * in its onCreate and writes user changes back here. A reopened fragment therefore shows the
	 * latest choice made during the same visit, even before settings are saved.
	 */
	private static Integer fontSize, imageBlock, bottomOpacity;
	/**
	 * Same lazy scheme as the numeric fields: null until a fragment loads the value from settings,
	 * then updated by that fragment's switch listeners.
	 */
	private static Boolean fontBold, javascript, cookie, otherCookie, popup,
			saveFormData, fix, tFixSwitch, refreshSwitch, scrollBarSwitch,
			postTopSwitch, swipeSwitch, forceSwitch;
	/**
	 * Value of the launching intent's "url" extra, passed to the start page fragment as its
	 * current-page entry. It may be null, and that entry is then left out.
	 */
	private String pageUrl;

	public SettingActivity() {
		// The locale is applied in the constructor, before onCreate and before any resource lookup
		// uses it.
		BrowserViewUtils.applyLocale(this);
	}

	// for fragment
	static Boolean getSaveFormData()
	{
		// Each getter returns null until the owning fragment has loaded the value, which is why
		// fragments compare the result with null before reading settings.
		return saveFormData;
	}

	static Boolean getForceGesture() {
		return forceSwitch;
	}

	static Boolean getRefresh() {
		return refreshSwitch;
	}

	static Boolean getSwipe() {
		return swipeSwitch;
	}

	static Boolean getPostTop() {
		return postTopSwitch;
	}

	static Boolean getScrollBar() {
		return scrollBarSwitch;
	}

	static Boolean getTFix() {
		return tFixSwitch;
	}

	static Boolean getFix() {
		return fix;
	}

	static Boolean getFontBold() {
		return fontBold;
	}

	static Boolean getJavascript() {
		return javascript;
	}

	static Boolean getCookie() {
		return cookie;
	}

	static Boolean getOtherCookie() {
		return otherCookie;
	}

	static Boolean getPopup() {
		return popup;
	}

	private static String formatEngineName(String url) {
		String site = new String(url).replaceAll("\\.[a-z]{2,3}(\\.[a-z]{2})?/.*$", "").replaceAll("http[s]?://.*\\.", "").replaceAll("http[s]?://", "");
		// Capitalises only the first letter, so example becomes Example and the rest is left as it
		// was.
		String firstChar = site.substring(0, 1).toUpperCase();
		String rest = site.substring(1);
		site = firstChar + rest;
		return site;
	}

	private void openSubPage(int index) {
		// 페이지 열기
		Fragment fragment = createPage(index);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		transaction.replace(R.id.setView, fragment);
		// Putting the page on the back stack lets onBackPressed pop back to the root list. The
		// root title is restored there when the last entry is popped.
		transaction.addToBackStack((String)null);
		// commitAllowingStateLoss lets a click commit the transaction even after the activity
		// state has been saved. If the activity is later restored, this transaction is not kept.
		transaction.commitAllowingStateLoss();
	}

	private Fragment createPage(int index) {
		// Codes map one to one to sub-pages, and an unknown code returns null. Only the start page
		// receives arguments: pageUrl under "url".
		Fragment fragment = null;
		Bundle args = new Bundle();
		switch (index) {
		case 10:
			fragment = new StartPageSettingFragment();
			args.putString("url", pageUrl);
			fragment.setArguments(args);
			break;
		case 20:
			fragment = new SearchEngineSettingFragment();
			break;
		case 30:
			fragment = new BottomBarSettingFragment();
			break;
		case 40:
			fragment = new GestureSettingFragment();
			break;
		case 50:
			fragment = new FontSettingFragment();
			break;
		case 60:
			fragment = new BrowserSettingFragment();
			break;
		case 70:
			fragment = new InfoSettingFragment();
			break;
		case 80:
			fragment = new HelpSettingFragment();
			break;
		case 90:
			fragment = new LanguageSettingFragment();
			break;
		case 100:
			fragment = new ThemeSettingFragment();
			break;
		}
		return fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme;
		// The white theme is used only when themeMode is 0 and contrast mode is off; every other
		// combination uses AppTheme2. The theme has to be set before super.onCreate and
		// setContentView so the layout inflates with it.
		if (MainActivity.themeMode == 0 && !MainActivity.contrastMode) {
			theme = R.style.AppThemeWhite;
		} else {
			theme = R.style.AppTheme2;
		}
		setTheme(theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_main);
		// A new result intent for each creation of the activity, so extras from a previous
		// instance are never returned.
		resultIntent = new Intent();

		titleText = findViewById(R.id.settingTitle);

		FrameLayout backBox = findViewById(R.id.backBox);
		backBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on-screen back arrow takes the same path as the system back key, including
				// closing fragment panels.
				onBackPressed();
			}
		});

		pageUrl = getIntent().getStringExtra("url");

		startPageText = findViewById(R.id.startPageText);
		// This summary is read again in onBackPressed, because the start page fragment writes the
		// new home URL straight to settings.
		startPageText.setText(MainActivity.settings.getHomeUrl());

		LinearLayout startPageLink = findViewById(R.id.startPageLink);
		startPageLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(10);
			}
		});

		LinearLayout searchEngineLink = findViewById(R.id.searchEngineLink);
		searchEngineLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(20);
			}
		});

		searchEngineText = findViewById(R.id.searchEngineText);
		String searchEngineUrl = MainActivity.settings.getOfferUrl();
		searchEngineText.setText(formatEngineName(searchEngineUrl));

		Switch wifeSwitch = findViewById(R.id.wifiSwitch);
		// Stored under the key "wifeSwitch" as written. The change is saved at once and does not
		// go through resultIntent.
		wifeSwitch.setChecked(MainActivity.settings.getBoolean("wifeSwitch",false));
		wifeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.settings.putBoolean("wifeSwitch",isChecked);
			}
		});

		Switch autocompleteSwitch = findViewById(R.id.autocompleteSwitch);
		autocompleteSwitch.setChecked(MainActivity.settings.getBoolean("autocompleteSwitch",true));
		autocompleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates the live flag in MainActivity as well as the stored value, so the change
				// takes effect without a result extra.
				MainActivity.autocompleteEnabled = isChecked;
				MainActivity.settings.putBoolean("autocompleteSwitch", isChecked);
			}
		});

		LinearLayout bottomBarLink = findViewById(R.id.bottomBarLink);
		bottomBarLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(30);
			}
		});

		LinearLayout gestureLink = findViewById(R.id.gesture);
		gestureLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(40);
			}
		});

		LinearLayout fontLink = findViewById(R.id.fontSizeLink);
		fontLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(50);
			}
		});

		FontSpec fontStyle = MainActivity.settings.getFontStyle();
		fontSizeText = findViewById(R.id.fontSizeText);
		// Shows the stored font's name, or nothing when no font style is stored.
		// FontSettingFragment replaces this text when the user picks a font.
		fontSizeText.setText(fontStyle == null ? "" : fontStyle.getName());

		LinearLayout webLink = findViewById(R.id.webBrowserLink);
		webLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(60);
			}
		});

		LinearLayout rattingLink = findViewById(R.id.ratting);
		rattingLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				// Opens this package's store listing through the market: URI scheme.
				marketLaunch.setData(Uri.parse("market://details?id=net.belvavio.browses"));
				startActivity(marketLaunch);
			}
		});

		LinearLayout themeSetting = findViewById(R.id.theme);
		themeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(100);
			}
		});

		LinearLayout lngSetting = findViewById(R.id.lng);
		lngSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(90);
			}
		});

		LinearLayout infoSetting = findViewById(R.id.infor);
		infoSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(70);
			}
		});

		// Language of the locale applied in the constructor. The help page exists only for "ko",
		// so its entry is hidden for every other language.
		language = BrowserViewUtils.locale.getLanguage();
		LinearLayout helpSetting = findViewById(R.id.help);
		if(!language.equals("ko"))
			helpSetting.setVisibility(View.GONE);
		helpSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubPage(80);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 사용한 변수 초기화
		titleText = null;
		fontSizeText = null;
		searchEngineText = null;
		language = null;
		javascript = null;
		cookie = null;
		otherCookie = null;
		popup = null;
		fix = null;
		tFixSwitch = null;
		forceSwitch = null;
		refreshSwitch = null;
		postTopSwitch = null;
		scrollBarSwitch = null;
		swipeSwitch = null;
		fontBold = null;
		saveFormData = null;
		imageBlock = null;
		fontSize = null;
		bottomOpacity = null;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The last entry of getFragments is treated as the visible sub-page. A panel-style
		// fragment may close an inner panel instead of being popped; a true return means that
		// fragment consumed the press.
		if(fm.getFragments().size() > 0) {
			Fragment fragment = fm.getFragments().get(fm.getFragments().size()-1);
			if(fragment instanceof BottomBarSettingFragment) {
				if(((BottomBarSettingFragment) fragment).hideBottomPanel())
					return;
			} else if(fragment instanceof GestureSettingFragment) {
				if(((GestureSettingFragment) fragment).hideGesturePanel())
					return;
			} else if(fragment instanceof FontSettingFragment) {
				if(((FontSettingFragment) fragment).hideFontPanel())
					return;
			} else if(fragment instanceof HelpSettingFragment) {
				if(((HelpSettingFragment) fragment).hideDetailList())
					return;
			}
		}
		// Popping the only entry returns to the root list, so the root title is restored first.
		// The start page summary is re-read after every pop because that sub-page saves straight
		// to settings.
		if (fm.getBackStackEntryCount() > 0) {
			if(fm.getBackStackEntryCount() == 1)
				titleText.setText(getString(R.string.set));
			fm.popBackStack();
			startPageText.setText(MainActivity.settings.getHomeUrl());
		} else {
			// At the root, the accumulated resultIntent is delivered with code 201 before the
			// activity closes.
			setResult(201, resultIntent);
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Codes 1 and 2 are the storage permission requests made by the font page and the
			// browser page. A denial only shows a notice, and a grant does not resume the action,
			// so the user has to tap again.
			case(1):
			case(2):
				if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED))
					Toast.makeText(this, getString(R.string.permission_notice), Toast.LENGTH_SHORT).show();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Applies the custom typeface to every view of the layout set on the window. Fragments do
		// the same for the views they inflate.
		if (MainActivity.customTypeface != null) {
			BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
		}
	}

	/**
	 * Web font sub-page with a main panel, a font list panel (font1) and a size panel (font2).
	 * Fonts from installed font packages load on a background thread, and a trailing entry with an
	 * empty URL triggers a second scan of external storage. The bold flag is reported when
	 * toggled, while the size and the chosen font are committed to resultIntent in onDestroyView.
	 */
	public static final class FontSettingFragment extends Fragment {

		private ListView fontList;
		private SetListAdapter fontAdapter;
		private LoadingDialog fontLoadDialog;
		private TextView fontSizePercentText;
		private FontSpec selectedFont;
		private LinearLayout changeWebFontLayout, webFontSizeLayout;
		private SeekBar fontSizeSeekBar;
		private Switch boldSwitch;
		private ScrollView defaultFontScroll, font1Scroll, font2Scroll;

		/**
		 * Bound to the thread that constructs the fragment. It removes the trailing empty-URL
		 * entry, which triggered the storage scan, appends the scanned fonts and closes the
		 * loading dialog.
		 */
		private final Handler fontLoadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				fontAdapter.removeItem(fontAdapter.getCount()-1);
				fontAdapter.addItems((ArrayList<FontSpec>)msg.obj);
				fontAdapter.notifyDataSetChanged();
				fontLoadDialog.dismiss();
				fontLoadDialog = null;
			}
		};

		/**
		 * Receives the installed-font list from the worker started in onActivityCreated and
		 * appends it after the disable entry.
		 */
		private final Handler fontListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				fontAdapter.addItems((ArrayList<FontSpec>) msg.obj);
				fontAdapter.notifyDataSetChanged();
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_font, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			fontList = view.findViewById(R.id.fontList);
			// fontAdapter already exists here because onCreate runs before onCreateView.
			fontList.setAdapter(fontAdapter);

			// The first row disables the web font. Its URL is "default", not empty, so clicking it
			// counts as a normal selection.
			selectedFont = new FontSpec(getString(R.string.disableFont),"default");
			fontAdapter.addItem(selectedFont);
			fontAdapter.notifyDataSetChanged();

			// Cleared so that onDestroyView reports a font only when the user actually picks one.
			selectedFont = null;
			changeWebFontLayout = view.findViewById(R.id.changeWebFont);
			webFontSizeLayout = view.findViewById(R.id.webFontSize);
			boldSwitch = view.findViewById(R.id.boldSwitch);
			defaultFontScroll = view.findViewById(R.id.font0);
			font1Scroll = view.findViewById(R.id.font1);
			font2Scroll = view.findViewById(R.id.font2);
			fontSizeSeekBar = view.findViewById(R.id.fontSize_SeekBar);
			fontSizePercentText = view.findViewById(R.id.fontSizePercent);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.webFont));
			changeWebFontLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					defaultFontScroll.setVisibility(View.GONE);
					font1Scroll.setVisibility(View.VISIBLE);
				}
			});
			fontList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// An empty URL marks the trailing row added by loadInstalledFonts. Instead of
					// being selected, it starts a scan of storage for .ttf files, but only once
					// write-storage permission is granted. Any other row becomes the selection
					// reported in onDestroyView.
					selectedFont = fontAdapter.getItem(position);
					if(selectedFont.getUrl().isEmpty()) {
						selectedFont = null;
						if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestStoragePermission();
							return;
						}
						fontLoadDialog = new LoadingDialog(getContext());
						fontLoadDialog.show();
						// The scan walks the whole external storage tree, so it runs on a worker
						// thread and posts its list to fontLoadHandler.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								ArrayList<FontSpec> list = loadStorageFonts();
								fontLoadHandler.obtainMessage(0, list).sendToTarget();
							}
						});
						t.start();
					} else {
						hideFontPanel();
						Toast.makeText(parent.getContext(), selectedFont.getName() + getString(R.string.changed), Toast.LENGTH_LONG).show();
					}
				}
			});

			webFontSizeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					defaultFontScroll.setVisibility(View.GONE);
					font2Scroll.setVisibility(View.VISIBLE);
				}
			});

			// Set before the listener is attached, so the initial state records no extras.
			boldSwitch.setChecked(fontBold);
			boldSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					// Three extras: "font" marks some font change, "fontBold" says which part
					// changed, and "fontB" carries the new value.
					fontBold = isChecked;
					resultIntent.putExtra("font", true);
					resultIntent.putExtra("fontBold", true);
					resultIntent.putExtra("fontB", isChecked);
				}
			});

			MainActivity.settings.setThumbPreview(fontSizeSeekBar, R.drawable.thum, 20);
			// Progress counts 5% steps from 50%: a stored size of 100 gives (100 - 50) / 5 = 10.
			int fontS = fontSize;
			fontSizeSeekBar.setProgress((fontS - 50) / 5);
			fontSizePercentText.setText(fontS + "%");
			fontSizeSeekBar.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility") @Override
				public boolean onTouch(View v, MotionEvent event) {
					// This handler drives the bar itself and consumes every event by returning
					// true, so the bar's own dragging never runs.
					int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
					switch (eventAction) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							// update progress
							int p = (int) (event.getX() / v.getWidth() * 30);
							fontSizeSeekBar.setProgress(p);
							if (p < 0)
								fontSizePercentText.setText("50%");
							else if (p < 30)
								fontSizePercentText.setText(((p + 10) * 5) + "%");
							else
								fontSizePercentText.setText("200%");
							break;
					}
					return true;
				}
			});
			// Installed font packages are read on a worker thread, and the result reaches the list
			// through fontListHandler.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<FontSpec> list = loadInstalledFonts();
					fontListHandler.obtainMessage(0, list).sendToTarget();
				}
			});
			t.start();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Loads each shared value only if an earlier opening of this page during the same
			// visit has not already set it.
			if(fontSize == null)
				fontSize = MainActivity.settings.getInt("fontSize",100);
			if(getFontBold() == null)
				fontBold = MainActivity.settings.getBoolean("fontBold",false);
			fontAdapter = new SetListAdapter(getContext());
		}

		@Override
		public void onDestroyView() {
			// resultIntent
			String percent = fontSizePercentText.getText().toString();
			if(!percent.equals("")) {
				fontSize = Integer.parseInt(percent.replace("%", ""));
				resultIntent.putExtra("font", true);
				resultIntent.putExtra("fontSize", true);
				resultIntent.putExtra("fontS", fontSize);
			}
			// A font is sent only if the user picked one in this view. It carries name, alias,
			// URL, resolved URL and style, and updates the root summary.
			if(selectedFont != null) {
				resultIntent.putExtra("font", true);
				resultIntent.putExtra("fontStyle", true);
				resultIntent.putExtra("fontName", selectedFont.getName());
				resultIntent.putExtra("fontPackage", selectedFont.getAlias());
				resultIntent.putExtra("fontValue", selectedFont.getUrl());
				resultIntent.putExtra("fontNewValue", selectedFont.resolveUrl());
				resultIntent.putExtra("fontFamily", selectedFont.getStyle());
				fontSizeText.setText(selectedFont.getName());
			}
			super.onDestroyView();
		}

		/**
		 * Returns every loadable .ttf file found under external storage, sorted by file name.
		 */
		private ArrayList<FontSpec> loadStorageFonts() {
			ArrayList<FontSpec> list = new ArrayList<>();
			File storage = Environment.getExternalStorageDirectory();
			collectTtfFonts(storage, list);
			Collections.sort(list, new Comparator<FontSpec>() {

				@Override
				public int compare(FontSpec o1, FontSpec o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			return list;
		}

		/**
		 * Depth-first walk that appends each loadable .ttf file to list and returns the same list.
		 * The suffix test is case-sensitive, so a file ending in .TTF is skipped. Files that
		 * Typeface cannot load are dropped by the catch.
		 */
		private ArrayList<FontSpec> collectTtfFonts(File dir, ArrayList<FontSpec> list) {
			File[] fontList = dir.listFiles();
			// unreadable directories give no listing
			if (fontList == null)
				return list;
			for (int i = 0; i < fontList.length; i++) {
				File font = fontList[i];
				if(font != null) {
					if(font.isFile()) {
						String name = font.getName();
						if (name.endsWith(".ttf")) {
							try {
								Typeface tf = Typeface.createFromFile(font);
								if(tf != null) {
									// A storage font keeps its file name as name and encoded URL,
									// its absolute path as URL, and an empty alias. Its style is
									// the name without .ttf.
									FontSpec fs = new FontSpec(name,font.getAbsolutePath());
									fs.setAlias("");
									fs.setStyle(name.replace(".ttf",""));
									fs.setTypeface(tf);
									fs.setEncodedUrl(name);
									list.add(fs);
								}
							} catch(Exception ignored) {}
						}
					} else if(font.isDirectory()) {
						collectTtfFonts(font, list);
					}
				}
			}
			return list;
		}

		/**
		 * Collects at most one font per installed font package from two package-name families and
		 * sorts them by display name. It then appends the storage-scan row, which has an empty URL
		 * and stays last because it is added after sorting.
		 */
		private ArrayList<FontSpec> loadInstalledFonts() {
			ArrayList<FontSpec> fl = new ArrayList<>();
			PackageManager pm = getActivity().getPackageManager();
			int num = 0;
			String installString = getString(R.string.ttfOpen);
			for(PackageInfo pac: getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
				if(pac.packageName == null) continue;
				// First family: the name starts with the first prefix but not with its foundation
				// sub-prefix. The first file listed in the package's fonts asset folder is used,
				// named after the application label.
				if(pac.packageName.startsWith("com.monotype.android.font.") && !pac.packageName.startsWith("com.monotype.android.font.foundation")) {
					try {
						Context context = getActivity().createPackageContext(pac.packageName,0);
						String[] fontFiles = context.getAssets().list("fonts");
						if(fontFiles.length > 0) {
							ApplicationInfo ai = pm.getApplicationInfo(pac.packageName, 0);
							String name = ai != null ? (String) pm.getApplicationLabel(ai) : fontFiles[0];
							Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/" + fontFiles[0]);
							FontSpec fs = new FontSpec(name, fontFiles[0]);
							fs.setAlias(pac.packageName);
							fs.setStyle(fontFiles[0].replace(".ttf",""));
							fs.setTypeface(font);
							fl.add(fs);
						}
					} catch (Exception ignored) {}
				} else if(pac.packageName.startsWith("com.hy.app.FontSettings.")){
					try {
						Context context = getActivity().createPackageContext(pac.packageName,0);
						// Second family: the package's root asset folder is searched for its first
						// .ttf file. Each such font gets a running style name (font0, font1 and so
						// on) counted across all packages.
						String[] fontFiles = context.getAssets().list("");
						if(fontFiles.length > 0) {
							for(int i = 0; i < fontFiles.length; i++) {
								if(!fontFiles[i].endsWith(".ttf"))
									continue;
								ApplicationInfo ai = pm.getApplicationInfo(pac.packageName, 0);
								String name = ai != null ? (String) pm.getApplicationLabel(ai) : "Font";
								Typeface font = Typeface.createFromAsset(context.getAssets(),fontFiles[i]);
								FontSpec fs = new FontSpec(name, fontFiles[i]);
								fs.setAlias(pac.packageName);
								try {
									fs.setStyle("font" + num++);
									fs.setTypeface(font);
									fl.add(fs);
								} catch (Exception e) {}
								// only the first font file of the package is used
								break;
							}
						}
					} catch (Exception ignored) {}
				}
			}
			Collections.sort(fl, new Comparator<FontSpec>() {
				@Override
				public int compare(FontSpec o1, FontSpec o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			fl.add(new FontSpec(installString, ""));
			return fl;
		}

		private void requestStoragePermission() {
			// When no rationale is needed, the system prompt is requested directly with code 1.
			// Otherwise a dialog explains the need and makes the request from its button. Both
			// requests are made only on API 23 and above.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
			} else {
				final MessageDialog dialog = new MessageDialog(getContext(), getString(R.string.save_permission_title));
				dialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
							dialog.dismiss();
						}
					}
				});
				dialog.setOkText(getString(R.string.permit));
				dialog.show();
			}
		}

		public boolean hideFontPanel() {
			// True when an inner panel is open, which shows as the main panel being hidden. In
			// that case the main panel comes back and both inner panels are hidden. It is called
			// by the activity's onBackPressed and after a font pick.
			boolean response = defaultFontScroll.getVisibility() == View.GONE;
			if(response) {
				defaultFontScroll.setVisibility(View.VISIBLE);
				font1Scroll.setVisibility(View.GONE);
				font2Scroll.setVisibility(View.GONE);
			}
			return response;
		}

	}

	/**
	 * Bottom bar sub-page: a main panel with two switches and links to three inner panels for
	 * button order, bar size and opacity. Switch and size choices go to resultIntent. A changed
	 * order is confirmed and written to the bOrder0 setting when the order panel closes, and
	 * opacity is committed in onDestroyView.
	 */
	public static final class BottomBarSettingFragment extends Fragment {
		/**
		 * This Switch field has the same name as the activity's static flag, so code here writes
		 * the static one as SettingActivity.tFixSwitch.
		 */
		private Switch tFixSwitch;
		private Switch fixSwitch;
		private ScrollView mainPanel, orderPanel, sizePanel, alphaPanel;
		private LinearLayout bottomSizeLayout, bottomAlphaLayout, bottomSwapLayout;
		private GridView swapGrid;
		private FavorIconAdapter swapAdapter;
		private ListView bottomSizeList;
		private SetListAdapter bottomSizeAdapter;
		private SeekBar opacitySeekBar;
		private TextView opacityPercentText;
		private FontSpec selectedItem;

		/**
		 * Set by a drop in the grid. It decides whether closing the order panel asks the user to
		 * save.
		 */
		private boolean orderChanged = false;

		/**
		 * A drag starts on ACTION_DOWN over an item. Drop listeners are attached to every child
		 * visible at that moment, and the touched child is passed as local state so a drop can
		 * find the dragged item. Returning false leaves the grid's normal touch handling in place.
		 */
		private void enableSwapDrag(final GridView gridView) {
			gridView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						GridView grid = (GridView) v;
						int position = grid.pointToPosition((int) event.getX(), (int) event.getY());
						if (position > -1) {
							int childCount = grid.getChildCount();
							for (int i = 0; i < childCount; i++) {
								grid.getChildAt(i).setOnDragListener(new View.OnDragListener() {
									@Override
									public boolean onDrag(View v, DragEvent event) {
										switch (event.getAction()) {
											case DragEvent.ACTION_DROP:
												// A drop onto itself changes nothing. Otherwise the
												// dragged item is removed and then inserted at the
												// index the target had before removal. Dragging 1
												// onto 4 in 012345 removes 1 (02345) and inserts at
												// 4, giving 023415; dragging 4 onto 1 gives 041235.
												if (event.getLocalState() == v) return false;
												FavorIconAdapter.FavorHolder title = (FavorIconAdapter.FavorHolder) ((View) event.getLocalState()).getTag();
												FavorIconAdapter.FavorHolder target = (FavorIconAdapter.FavorHolder) v.getTag();
												int index = swapAdapter.indexOfItem(target.item);
												swapAdapter.removeItem(title.item);
												swapAdapter.insertItem(index, title.item);
												swapAdapter.notifyDataSetChanged();
												orderChanged = true;
												return true;
											// Returning true for these events keeps each child
											// registered as a drop target for the rest of the
											// drag.
											case DragEvent.ACTION_DRAG_STARTED:
											case DragEvent.ACTION_DRAG_LOCATION:
											case DragEvent.ACTION_DRAG_ENDED:
											case DragEvent.ACTION_DRAG_ENTERED:
											case DragEvent.ACTION_DRAG_EXITED:
												return true;
											default:
												return false;
										}
									}
								});
							}
							// pointToPosition gives an adapter position; subtracting the first
							// visible position turns it into a child index.
							View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
							ClipData data = ClipData.newPlainText("DragData", ((FavorIconAdapter.FavorHolder) child.getTag()).item.getTitle());
							// startDragAndDrop exists from API 24, and older versions use
							// startDrag with the same arguments.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
								child.startDragAndDrop(data, new View.DragShadowBuilder(child), child, 0);
							else
								child.startDrag(data, new View.DragShadowBuilder(child), child, 0);
						}
					}
					return false;
				}
			});
		}

		/**
		 * Reloading from settings drops any unsaved order, so a declined save reverts the grid to
		 * the stored order.
		 */
		private void showMainPanel() {
			mainPanel.setVisibility(View.VISIBLE);
			sizePanel.setVisibility(View.GONE);
			alphaPanel.setVisibility(View.GONE);
			orderPanel.setVisibility(View.GONE);
			titleText.setText(getString(R.string.set_navigation));
			loadSwapOrder();
			orderChanged = false;
		}

		private void loadSwapOrder() {
			swapAdapter.clearItems();
			// Each digit of the stored order string (default 012345) selects an icon, and the
			// digit itself becomes the item's title. hideBottomPanel joins those titles back into
			// the string. Characters outside 0 to 5 are skipped.
			String order = MainActivity.settings.getString("bOrder0", "012345");
			for (int i = 0; i < order.length(); i++) {
				switch (order.charAt(i) - '0') {
					case 0:
						swapAdapter.addEntry(R.attr.home, "0");
						break;
					case 1:
						swapAdapter.addEntry(R.attr.star, "1");
						break;
					case 2:
						swapAdapter.addEntry(R.attr.left, "2");
						break;
					case 3:
						swapAdapter.addEntry(R.attr.right, "3");
						break;
					case 4:
						swapAdapter.addEntry(R.attr.tab, "4");
						break;
					case 5:
						swapAdapter.addEntry(R.attr.function, "5");
						break;
				}
			}
			swapAdapter.notifyDataSetChanged();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_bar, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			mainPanel = view.findViewById(R.id.bottom0);
			orderPanel = view.findViewById(R.id.bottom1);
			sizePanel = view.findViewById(R.id.bottom2);
			alphaPanel = view.findViewById(R.id.bottom3);
			tFixSwitch = view.findViewById(R.id.tfixSwitch);
			fixSwitch = view.findViewById(R.id.fixSwitch);
			bottomSizeLayout = view.findViewById(R.id.bottomSize);
			bottomAlphaLayout = view.findViewById(R.id.bottomAlpha);
			bottomSwapLayout = view.findViewById(R.id.bottomSwap);
			bottomSizeAdapter = new SetListAdapter(getContext());
			bottomSizeList = view.findViewById(R.id.bottomSizeList);
			bottomSizeList.setAdapter(bottomSizeAdapter);
			opacitySeekBar = view.findViewById(R.id.opacity_SeekBar);
			opacityPercentText = view.findViewById(R.id.opacityPercent);
			swapGrid = view.findViewById(R.id.swapControl);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.set_navigation));
			// In right-to-left locales the grid is laid out mirrored.
			if (BrowserViewUtils.isRightToLeft())
				swapGrid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			// Initial states are set before the listeners are attached, so restoring them records
			// no extras.
			tFixSwitch.setChecked(getTFix());
			tFixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					// Qualified because the local Switch field has the same name.
					SettingActivity.tFixSwitch = isChecked;
					resultIntent.putExtra("tFixSwitch", true);
					resultIntent.putExtra("tFix", isChecked);
				}
			});
			fixSwitch.setChecked(getFix());
			fixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					fix = isChecked;
					resultIntent.putExtra("fixSwitch", true);
					resultIntent.putExtra("fix", isChecked);
				}
			});

			bottomSwapLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleText.setText(getString(R.string.bottomOrder));
					mainPanel.setVisibility(View.GONE);
					orderPanel.setVisibility(View.VISIBLE);
				}
			});

			swapAdapter = new FavorIconAdapter(getActivity());
			swapGrid.setAdapter(swapAdapter);
			loadSwapOrder();
			enableSwapDrag(swapGrid);

			bottomSizeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleText.setText(getString(R.string.bottom_size));
					mainPanel.setVisibility(View.GONE);
					sizePanel.setVisibility(View.VISIBLE);
					// The stored size (default 100) marks the selected row. Row keys are the
					// percentages 100 to 150 in steps of 10, and the labels number the steps 1 to
					// 5 after the base row.
					bottomSizeAdapter.setSelectedKey(String.valueOf(MainActivity.settings.getInt("bottomSize", 100)));
					bottomSizeAdapter.clearItems();
					selectedItem = new FontSpec(getString(R.string.bottom_step_0), "100");
					bottomSizeAdapter.addItem(selectedItem);
					selectedItem = new FontSpec(String.format(getString(R.string.bottom_step_1), 1, 110), "110");
					bottomSizeAdapter.addItem(selectedItem);
					selectedItem = new FontSpec(String.format(getString(R.string.bottom_step_1), 2, 120), "120");
					bottomSizeAdapter.addItem(selectedItem);
					selectedItem = new FontSpec(String.format(getString(R.string.bottom_step_1), 3, 130), "130");
					bottomSizeAdapter.addItem(selectedItem);
					selectedItem = new FontSpec(String.format(getString(R.string.bottom_step_1), 4, 140), "140");
					bottomSizeAdapter.addItem(selectedItem);
					selectedItem = new FontSpec(String.format(getString(R.string.bottom_step_1), 5, 150), "150");
					bottomSizeAdapter.addItem(selectedItem);
					bottomSizeAdapter.notifyDataSetChanged();
					MainActivity.settings.fitListHeight(bottomSizeList);
				}
			});

			bottomSizeList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The size is only reported through resultIntent, not written to settings
					// here. The row's URL holds the percentage, for example 130.
					FontSpec selectedItem = bottomSizeAdapter.getItem(position);
					resultIntent.putExtra("bottomStyle", true);
					resultIntent.putExtra("bottomSize", Integer.parseInt(selectedItem.getUrl()));
					Toast.makeText(view.getContext(), selectedItem.getName() + getString(R.string.changed), Toast.LENGTH_SHORT).show();
					hideBottomPanel();
				}
			});

			// 하단바 투명도 조절
			bottomAlphaLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleText.setText(getString(R.string.bottom_alpha));
					mainPanel.setVisibility(View.GONE);
					// Progress is in tenths, so a stored opacity of 70 gives progress 7.
					int opacity = bottomOpacity;
					opacitySeekBar.setProgress(opacity / 10);
					opacityPercentText.setText(opacity + "%");
					MainActivity.settings.setThumbPreview(opacitySeekBar, R.drawable.thum, 20);
					alphaPanel.setVisibility(View.VISIBLE);
					opacitySeekBar.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility") @Override
						public boolean onTouch(View v, MotionEvent event) {
							int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
							switch (eventAction) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_MOVE:
									// update progress
									int p = (int) (event.getX() / v.getWidth() * 10);
									opacitySeekBar.setProgress(p);
									if (p < 0)
										opacityPercentText.setText("0%");
									else if (p < 10)
										opacityPercentText.setText((p * 10) + "%");
									else
										opacityPercentText.setText("100%");
									break;
							}
							return true;
						}
					});

				}
			});
		}

		@Override
		public void onDestroyView() {
			// resultIntent
			String percent = opacityPercentText.getText().toString();
			// An empty label reports nothing. Values from 41 up to 59 are snapped: 41 to 49 become
			// 40, and 50 to 59 become 60. The label moves in 10% steps, so 50 becomes 60 and 40
			// stays 40.
			if (!percent.isEmpty()) {
				int alpha = Integer.parseInt(percent.replace("%", ""));
				if (alpha > 40 && alpha < 50) {
					alpha = 40;
				} else if (alpha < 60 && alpha >= 50) {
					alpha = 60;
				}
				bottomOpacity = alpha;
				resultIntent.putExtra("bottomStyle", true);
				resultIntent.putExtra("bottomOpa", alpha);
			}
			super.onDestroyView();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Each value is loaded from settings only if it is still null from the activity's
			// start.
			if(getTFix() == null)
				SettingActivity.tFixSwitch = MainActivity.settings.getBoolean("tFixSwitch",false);
			if(getFix() == null)
				fix = MainActivity.settings.getBoolean("fixSwitch", false);
			if(bottomOpacity == null)
				bottomOpacity = MainActivity.settings.getInt("bottomOpa", 100);
		}

		/**
		 * True when an inner panel was open. If the order changed, a non-cancelable confirm dialog
		 * opens; both of its buttons dismiss it, and the dismiss listener returns to the main
		 * panel. Without an order change, the main panel is shown at once.
		 */
		public boolean hideBottomPanel() {
			boolean response = mainPanel.getVisibility() == View.GONE;
			if(response) {
				if(orderChanged) {
					final MessageDialog dialog = new MessageDialog(getContext(), getString(R.string.saveConfirm));
					dialog.setButtonListeners(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<FavorIconAdapter.FavorItem> items = swapAdapter.getItems();
							// Rebuilds the order string from the item titles in grid order, for
							// example 023415. It is written and reported only if it differs from
							// the stored order.
							String order = "";
							for (int i = 0; i < items.size(); i++) {
								order += items.get(i).getTitle();
							}
							if (!order.equals(MainActivity.settings.getString("bOrder0", "012345"))) {
								resultIntent.putExtra("bottomStyle", true);
								resultIntent.putExtra("bottomOrder", orderChanged);
								MainActivity.settings.putString("bOrder0", order);
							}
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resultIntent.putExtra("bottomOrder", false);
							dialog.dismiss();
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface ignore) {
							showMainPanel();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				} else {
					showMainPanel();
				}
			}
			return response;
		}

	}

	/**
	 * Gesture sub-page with five switches. Each switch mirrors a static flag, loaded from settings
	 * on first use with a default of true. A toggle records two extras: a name flag marking the
	 * change and the new value.
	 */
	public static final class GestureSettingFragment extends Fragment {
		private ScrollView gesturePanel;
		/**
		 * These Switch fields share names with the activity's static flags, so the listeners write
		 * the statics as SettingActivity.forceSwitch and so on.
		 */
		private Switch forceSwitch;
		private Switch refreshSwitch;
		private Switch swipeSwitch;
		private Switch postTopSwitch;
		private Switch scrollBarSwitch;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_gesture, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			gesturePanel = view.findViewById(R.id.bottom1);
			forceSwitch = view.findViewById(R.id.forceSwitch);
			refreshSwitch = view.findViewById(R.id.refreshSwitch);
			swipeSwitch = view.findViewById(R.id.swipeSwitch);
			postTopSwitch = view.findViewById(R.id.postTopSwitch);
			scrollBarSwitch = view.findViewById(R.id.scrollBarSwitch);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.gesture));
			// States are set before the listeners are attached, so restoring them records no
			// extras.
			forceSwitch.setChecked(getForceGesture());
			forceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					SettingActivity.forceSwitch = isChecked;
					resultIntent.putExtra("forceSwitch", true);
					resultIntent.putExtra("force", isChecked);
				}
			});
			refreshSwitch.setChecked(getRefresh());
			refreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					SettingActivity.refreshSwitch = isChecked;
					resultIntent.putExtra("refreshSwitch", true);
					resultIntent.putExtra("refresh", isChecked);
				}
			});
			swipeSwitch.setChecked(getSwipe());
			swipeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					SettingActivity.swipeSwitch = isChecked;
					resultIntent.putExtra("swipeSwitch", true);
					resultIntent.putExtra("swipe", isChecked);
				}
			});
			scrollBarSwitch.setChecked(getScrollBar());
			scrollBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					SettingActivity.scrollBarSwitch = isChecked;
					resultIntent.putExtra("scrollBarSwitch", true);
					resultIntent.putExtra("scrollBar", isChecked);
				}
			});
			postTopSwitch.setChecked(getPostTop());
			postTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SettingActivity.postTopSwitch = isChecked;
					resultIntent.putExtra("postTopSwitch", true);
					resultIntent.putExtra("postTop", isChecked);
				}
			});
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// All five flags default to true when no stored value exists.
			if(getForceGesture() == null)
				SettingActivity.forceSwitch = MainActivity.settings.getBoolean("forceSwitch", true);
			if(getRefresh() == null)
				SettingActivity.refreshSwitch = MainActivity.settings.getBoolean("refreshSwitch", true);
			if(getSwipe() == null)
				SettingActivity.swipeSwitch = MainActivity.settings.getBoolean("swipeSwitch", true);
			if(getPostTop() == null)
				SettingActivity.postTopSwitch = MainActivity.settings.getBoolean("postTopSwitch", true);
			if(getScrollBar() == null)
				SettingActivity.scrollBarSwitch = MainActivity.settings.getBoolean("scrollBarSwitch",true);
		}

		/**
		 * True only when the gesture panel is hidden. In that case the panel is shown again and
		 * the page title restored instead of popping the page.
		 */
		public boolean hideGesturePanel() {
			boolean response = gesturePanel.getVisibility() == View.GONE;
			if(response) {
				gesturePanel.setVisibility(View.VISIBLE);
				titleText.setText(getString(R.string.gesture));
			}
			return response;
		}
		
	}

	/**
	 * Lists search engines for the current language and marks the stored one. A click saves the
	 * choice straight to settings, updates the root summary and goes back.
	 */
	public static final class SearchEngineSettingFragment extends Fragment {
		private ListView engineList;
		private SetListAdapter engineAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_engine, container, false);
			engineAdapter = new SetListAdapter(getContext());
			engineList = view.findViewById(R.id.engineList);
			engineList.setAdapter(engineAdapter);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.search_engine));

			// engineList
			engineAdapter.setSelectedKey(MainActivity.settings.getOfferUrl());
			SearchEngines engines = new SearchEngines();
			engineAdapter.addItem(new FontSpec("Google", engines.getEngineUrl("google")));
			// Extra engines are added only for ko, ru and zh. For ja, the Yahoo row uses the
			// yahooJP URL instead of the general one.
			if(language.equals("ko"))
			{
				engineAdapter.addItem(new FontSpec("네이버", engines.getEngineUrl("naver")));
				engineAdapter.addItem(new FontSpec("다음", engines.getEngineUrl("daum")));
			} else if(language.equals("ru")) {
				engineAdapter.addItem(new FontSpec("Яндекс", engines.getEngineUrl("yandex")));
			} else if(language.equals("zh")) {
				engineAdapter.addItem(new FontSpec("百度一下", engines.getEngineUrl("baidu")));
			}
			engineAdapter.addItem(!language.equals("ja") ? new FontSpec("Yahoo", engines.getEngineUrl("yahoo")) : new FontSpec("Yahoo", engines.getEngineUrl("yahooJP")));
			engineAdapter.addItem(new FontSpec("Bing", engines.getEngineUrl("bing")));
			engineAdapter.addItem(new FontSpec("DuckDuckGo", engines.getEngineUrl("duckduckgo")));
			engineAdapter.notifyDataSetChanged();

			engineList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FontSpec selectedItem = engineAdapter.getItem(position);
					MainActivity.settings.setOfferUrl(selectedItem.getUrl());
					Toast.makeText(getContext(), selectedItem.getName() + " " + getContext().getString(R.string.changed),Toast.LENGTH_LONG).show();
					searchEngineText.setText(formatEngineName(selectedItem.getUrl()));
					// Goes back through the activity so that its back logic pops this page.
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * Lists candidate home pages. A clicked row, or a valid URL typed into the add dialog, is
	 * saved straight to settings and the page is popped. The activity then refreshes its home URL
	 * summary.
	 */
	public static final class StartPageSettingFragment extends Fragment {
		private ListView startPageList;
		private SetListAdapter pageAdapter;
		private View addButton;
		private boolean pageChanged;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_startpage, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			addButton = view.findViewById(R.id.add);
			pageAdapter = new SetListAdapter(getContext());
			startPageList = view.findViewById(R.id.startPageList);
			startPageList.setAdapter(pageAdapter);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.homepage));

			// startPageList
			String nowlink = getArguments().getString("url");
			if(nowlink != null)
				pageAdapter.addItem(new FontSpec(getString(R.string.now_page),nowlink));
			pageAdapter.addItem(new FontSpec(getString(R.string.blank),""));
			if(language.equals("ko"))
			{
				pageAdapter.addItem(new FontSpec("구글","https://www.google.com/"));
				pageAdapter.addItem(new FontSpec("네이버","https://m.naver.com/"));
				pageAdapter.addItem(new FontSpec("다음","https://m.daum.net/"));
				pageAdapter.addItem(new FontSpec("네이트","https://m.nate.com/"));
			} else {
				pageAdapter.addItem(new FontSpec("https://www.google.com","https://www.google.com/"));
				pageAdapter.addItem(new FontSpec("https://www.yahoo.com","https://www.yahoo.com/"));
				pageAdapter.addItem(new FontSpec("https://www.bing.com","https://www.bing.com/"));
				pageAdapter.addItem(new FontSpec("https://duckduckgo.com","https://duckduckgo.com/"));
			}
			pageAdapter.notifyDataSetChanged();

			startPageList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String selectedItem = pageAdapter.getItem(position).getUrl();
					MainActivity.settings.setHomeUrl(selectedItem);
					pageChanged = true;
					// An empty URL is named by the blank label in the toast.
					String name = selectedItem.equals("") ? getString(R.string.blank) : selectedItem;
					Toast.makeText(view.getContext(), name + getString(R.string.changed), Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();
				}
			});

			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(v.getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.favor_dialog);
					if (MainActivity.customTypeface != null) {
						BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
					}
					dialog.setCancelable(true);
					EditText title = dialog.findViewById(R.id.dialog_title_favor);
					final EditText url = dialog.findViewById(R.id.dialog_url_favor);
					url.requestFocus();
					((View)title.getParent()).setVisibility(View.GONE);
					LinearLayout ok = dialog.findViewById(R.id.favor_ok);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String link = url.getText().toString();
							if (link.length() > 0) {
								try {
									URL links = new URL(link);
									// Stored in URL.toString form. The page is popped before the
									// dialog is dismissed.
									MainActivity.settings.setHomeUrl(links.toString());
									Toast.makeText(getContext(), link + getString(R.string.changed), Toast.LENGTH_SHORT).show();
									getActivity().onBackPressed();
									dialog.dismiss();
								} catch (MalformedURLException e) {
									Toast.makeText(getContext(), getString(R.string.wrongURL), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
					LinearLayout cancel = dialog.findViewById(R.id.favor_cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * About page: app and WebView versions, terms and privacy pages, open-source notices,
	 * default-browser settings, contact, and a reset dialog. The reset choice is returned through
	 * resultIntent, and the activity is finished directly.
	 */
	public static final class InfoSettingFragment extends Fragment {
		private String appVersion, webViewVersion;
		private TextView termsText, privacyText, versionText, webViewVersionText;
		private View basicBrowserLayout, termsLayout, privacyLayout, resetLayout, qnaLayout, openSourceLayout;

		/**
		 * Deletes depth-first and stops at the first failure, returning false. A plain file or an
		 * empty directory is deleted directly. The result is that of deleting f itself.
		 */
		private boolean deleteRecursively(File f) {
			if(f != null && f.isDirectory())
			{
				String[] file = f.list();
				for(int i=0;i<file.length;i++)
					if(!deleteRecursively(new File(f, file[i])))
						return false;
			}
			return f.delete();
		}

		private void showQnaDialog(Context context) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_select);
			dialog.setCancelable(true);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);
			}
			LinearLayout content1 = dialog.findViewById(R.id.content1), content2 = dialog.findViewById(R.id.content2);
			content1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MainActivity");
					intent.setData(Uri.parse("https://forum.app.example"));
					startActivity(intent);
					getActivity().finish();
				}
			});
			content2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent qnaMail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:webmaster@app.example"));
					startActivity(qnaMail);
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * Deletes every entry in the parent of the cache directory, which is the app's data
		 * directory, not only the cache. Used by the full reset.
		 */
		private void clearAppCache(Context context) {
			File cache = context.getCacheDir(),
					target = new File(cache.getParent());
			if(target.exists())
			{
				for(String file: target.list())
				{
					deleteRecursively(new File(target, file));
				}
			}
		}

		/**
		 * Builds four radio options separated by 1 dp dividers, with cancel checked at first. The
		 * dialog's button runs OptionClickListener, which reads the checked option.
		 */
		private void showResetDialog(final Context context) {
			RadioGroup rootLayout = new RadioGroup(context);
			rootLayout.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(200)));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton cancel = new RadioButton(context);
			cancel.setLayoutParams(layoutParams);
			cancel.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			cancel.setId(View.generateViewId());

			cancel.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			cancel.setText(getString(android.R.string.cancel));
			cancel.setChecked(true);
			if (MainActivity.customTypeface != null) {
				cancel.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(cancel);

			View divider = new View(context);
			RadioGroup.LayoutParams dividerParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(1));
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundColor(BrowserUtils.getThemeColor(context, R.attr.contour));
			rootLayout.addView(divider);

			layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton noConfirm = new RadioButton(context);
			noConfirm.setLayoutParams(layoutParams);
			noConfirm.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			noConfirm.setId(View.generateViewId());

			noConfirm.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			noConfirm.setText(getString(R.string.noConfirm));
			if (MainActivity.customTypeface != null) {
				noConfirm.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(noConfirm);

			divider = new View(context);
			dividerParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(1));
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundColor(BrowserUtils.getThemeColor(context, R.attr.contour));
			rootLayout.addView(divider);

			layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton refresh = new RadioButton(context);
			refresh.setLayoutParams(layoutParams);
			refresh.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			refresh.setId(View.generateViewId());

			refresh.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			refresh.setText(getString(R.string.resetSet));
			if (MainActivity.customTypeface != null) {
				refresh.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(refresh);

			divider = new View(context);
			dividerParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(1));
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundColor(BrowserUtils.getThemeColor(context, R.attr.contour));
			rootLayout.addView(divider);

			layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton reset = new RadioButton(context);
			reset.setLayoutParams(layoutParams);
			reset.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			reset.setId(View.generateViewId());

			reset.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			reset.setText(getString(R.string.resetAll));
			if (MainActivity.customTypeface != null) {
				reset.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(reset);

			final MessageDialog dialog = new MessageDialog(context,"");
			dialog.setCancelable(true);
			dialog.setCancelListener(new OptionClickListener(this, cancel, dialog, noConfirm, refresh, context));
			dialog.setCustomView(rootLayout);
			dialog.show();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			// info
			final View view = inflater.inflate(R.layout.set_infor, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			versionText = view.findViewById(R.id.version);
			webViewVersionText = view.findViewById(R.id.webView_version);
			openSourceLayout = view.findViewById(R.id.open_source);
			termsLayout = view.findViewById(R.id.term);
			privacyLayout = view.findViewById(R.id.privacy);
			termsText = view.findViewById(R.id.terms_text);
			privacyText = view.findViewById(R.id.privacy_text);
			resetLayout = view.findViewById(R.id.reset);
			qnaLayout = view.findViewById(R.id.qna);
			basicBrowserLayout = view.findViewById(R.id.basicBrowser);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.set_infor));

			// 버전정보
			((View)versionText.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					marketLaunch.setData(Uri.parse("market://details?id=net.belvavio.browses"));
					startActivity(marketLaunch);
				}
			});
			versionText.setText(appVersion);
			webViewVersionText.setText(webViewVersion);

			basicBrowserLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// From API 24 this opens the default-apps settings. Older versions open the
					// system chooser for the home URL. A failure to start is ignored.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(MainActivity.settings.getHomeUrl()));
						intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
					}
					try {
						startActivity(intent);
					} catch (Exception ignored) {
					}
				}
			});

			try {
				String text = termsText.getText().toString();
				// Capitalises the first letter in the current locale. Empty text makes substring
				// throw; the catch ignores it and leaves the remaining text unchanged.
				text = text.substring(0, 1).toUpperCase(BrowserViewUtils.locale) + text.substring(1);
				termsText.setText(text);
				text = privacyText.getText().toString();
				text = text.substring(0, 1).toUpperCase(BrowserViewUtils.locale) + text.substring(1);
				privacyText.setText(text);
			} catch (Exception ignored) {}
			termsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MainActivity");
					// Opens the page inside this app's MainActivity with the language code
					// appended, then finishes the settings screen.
					intent.setData(Uri.parse("http://www.app.example/terms.html?lng=" + language));
					startActivity(intent);
					getActivity().finish();
				}
			});

			privacyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".MainActivity");
					intent.setData(Uri.parse("http://www.app.example/privacy.html?lng=" + language + "&ver=3"));
					startActivity(intent);
					getActivity().finish();
				}
			});

			openSourceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent license = new Intent(getActivity(), OpenSourceActivity.class);
					startActivity(license);
				}
			});

			resetLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showResetDialog(v.getContext());
				}
			});

			qnaLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For ko a two-choice dialog (forum or mail) is shown; every other language
					// goes straight to mail.
					if (language.equals("ko")) {
						showQnaDialog(v.getContext());
					} else {
						Intent qnaMail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:webmaster@app.example"));
						startActivity(qnaMail);
					}
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
				// A temporary WebView, used only to read its default user agent and destroyed
				// right after.
				WebView webView = new WebView(getActivity().getApplicationContext());
				String str = webView.getSettings().getUserAgentString();
				webView.destroy();
				Pattern pattern = Pattern.compile("(Chrome/([0-9.]+))");
				Matcher matcher = pattern.matcher(str);
				if (matcher.find())
					webViewVersion = matcher.group(2);
				else
					webViewVersion = "Unknown";
			} catch (PackageManager.NameNotFoundException e) {
				appVersion = "";
				webViewVersion = "";
			}
		}

		/**
		 * Turns the reset dialog's checked option into a reset mode when its button is pressed.
		 */
		private static final class OptionClickListener implements View.OnClickListener {
			private final InfoSettingFragment context;
			private final MessageDialog dialog;
			private final RadioButton cancel;
			private final RadioButton noConfirm;
			private final RadioButton refresh;
			private final Context androidContext;

			OptionClickListener(InfoSettingFragment context, RadioButton cancel, MessageDialog dialog, RadioButton noConfirm, RadioButton refresh, Context androidContext) {
				this.context = context;
				this.cancel = cancel;
				this.dialog = dialog;
				this.noConfirm = noConfirm;
				this.refresh = refresh;
				this.androidContext = androidContext;
			}

			@Override
			public void onClick(View view) {
				// The dialog always closes, and the cancel option ends here with no result.
				// noConfirm gives mode 1 and refresh gives mode 2. Any other case gives mode 3,
				// which also deletes app data before the result is sent.
				dialog.dismiss();
				if(cancel.isChecked())
					return;
				int resetMode;
				if(noConfirm.isChecked())
					resetMode = 1;
				else if(refresh.isChecked())
					resetMode = 2;
				else {
					resetMode = 3;
					context.clearAppCache(androidContext);
				}
				resultIntent.putExtra("reset", resetMode);
				resultIntent.putExtra("finish", true);
				// Finishing here skips onBackPressed, so the result is set explicitly with the
				// same code 201 plus the finish flag.
				context.getActivity().setResult(201, resultIntent);
				context.getActivity().finish();
			}
		}
	}

	/**
	 * Help index. Most entries open a forum page in ViewerActivity. The bookmark entry swaps the
	 * index for a detail list and remembers the scroll position so back can restore it.
	 */
	public static final class HelpSettingFragment extends Fragment {
		private SubsamplingScaleImageView helpViewer;
		private LinearLayout helpList, helpMain, helpFavor, helpTab, helpVideoDown,
				helpImageDown, helpSet, helpAd, helpImageCapture, helpSecurity,
				helpTrans, helpTextEdit, helpImageEdit, helpGallery;
		private ListView detailList;
		private SetListAdapter detailAdapter;
		private ScrollView helpScroll;
		private int scrollPosition = 0;

		private void openHelpUrl(String url) {
			Intent intent = new Intent(getContext(), ViewerActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("inner", true);
			startActivity(intent);
		}

	/**
	 * Refills the detail list with four bookmark topics whose keys pick the page to open, and fits
	 * the list height to its rows.
	 */
	private void showDetailList() {
		detailAdapter.clearItems();
		detailList.setVisibility(View.VISIBLE);
		detailAdapter.addItem(new FontSpec("북마크 사이트 추가", "insert"));
		detailAdapter.addItem(new FontSpec("북마크 수정, 삭제 및 이동", "modify"));
		detailAdapter.addItem(new FontSpec("북마크 폴더 추가", "folder"));
		detailAdapter.addItem(new FontSpec("북마크 가져오기/내보내기", "import"));
		detailAdapter.notifyDataSetChanged();
		MainActivity.settings.fitListHeight(detailList);
		detailList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String key = detailAdapter.getItem(position).getUrl();
				if (key.equals("insert"))
					openHelpUrl("https://forum.app.example/253");
				else if (key.equals("modify"))
					openHelpUrl("https://forum.app.example/255");
				else if (key.equals("folder"))
					openHelpUrl("https://forum.app.example/254");
				else if (key.equals("import"))
					openHelpUrl("https://forum.app.example/256");
			}
		});
	}

		private void scrollToTop() {
			// Posted so that the scroll happens after the layout change from swapping lists.
			helpScroll.post(new Runnable() {
				@Override
				public void run() {
					helpScroll.scrollTo(0, 0);
				}
			});
		}

		private void restoreScroll() {
			helpScroll.post(new Runnable() {
				@Override
				public void run() {
					helpScroll.scrollTo(0, scrollPosition);
				}
			});
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_help, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			detailList = view.findViewById(R.id.detailList);
			detailList.setAdapter(detailAdapter);
			helpList = view.findViewById(R.id.list);
			helpViewer = view.findViewById(R.id.view);
			helpMain = view.findViewById(R.id.help_main);
			helpFavor = view.findViewById(R.id.help_favor);
			helpTab = view.findViewById(R.id.help_tab);
			helpVideoDown = view.findViewById(R.id.help_video_down);
			helpImageDown = view.findViewById(R.id.help_image_down);
			helpAd = view.findViewById(R.id.help_ad);
			helpImageCapture = view.findViewById(R.id.help_image_capture);
			helpSecurity = view.findViewById(R.id.help_security);
			helpTrans = view.findViewById(R.id.help_trans);
			helpTextEdit = view.findViewById(R.id.help_text_edit);
			helpImageEdit = view.findViewById(R.id.help_image_edit);
			helpGallery = view.findViewById(R.id.help_gallery);
			helpSet = view.findViewById(R.id.help_set);
			helpScroll = view.findViewById(R.id.scroll);
			return view;
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleText.setText(getString(R.string.help));

		helpMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/247");
			}
		});

		helpFavor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before the index is hidden so that restoreScroll can return to it.
				scrollPosition = helpScroll.getScrollY();
				helpList.setVisibility(View.GONE);
				showDetailList();
				scrollToTop();
			}
		});

		helpTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/252");
			}
		});

		helpVideoDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/259");
			}
		});

		helpImageDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/258");
			}
		});

		helpAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/261");
			}
		});

		helpImageCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/260");
			}
		});

		helpSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/262");
			}
		});

		helpTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/263");
			}
		});

		helpTextEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/265");
			}
		});

		helpImageEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/266");
			}
		});

		helpGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/264");
			}
		});

		helpSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpUrl("https://forum.app.example/267");
			}
		});
	}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Created here because onCreateView sets it on detailList.
			detailAdapter = new SetListAdapter(getContext());
		}

	/**
	 * True while the index is hidden. A filled but hidden detail list is shown again. Otherwise
	 * the detail list is cleared after the current frame and the index returns at its saved
	 * scroll. The image viewer is recycled in both cases.
	 */
	public boolean hideDetailList() {
		boolean response = helpList.getVisibility() == View.GONE;
		if (response) {
			if (detailAdapter.getCount() > 0 && detailList.getVisibility() == View.GONE) {
				detailList.setVisibility(View.VISIBLE);
			} else {
				detailList.post(new Runnable() {
					@Override
					public void run() {
						detailAdapter.clearItems();
						detailAdapter.notifyDataSetChanged();
						detailList.setVisibility(View.GONE);
					}
				});
				helpList.setVisibility(View.VISIBLE);
				restoreScroll();
			}
			helpViewer.recycle();
		}
		return response;
	}
	}

	/**
	 * Web settings page. The switch values mirror static flags loaded lazily from settings; each
	 * change records an extra and sets settingChanged, which onDestroyView turns into
	 * webSettingUpdate. Save-password and the download path are written straight to settings.
	 */
	public static final class BrowserSettingFragment extends Fragment {
		private boolean settingChanged;
		private Switch javascriptSwitch, cookieSwitch, otherCookieSwitch, popupSwitch, imageSwitch;
		private View userAgentLayout, downloadPathLayout;
		private CheckBox saveFormCheck, savePassCheck;
		private TextView downloadPathText;
		/**
		 * Read from settings on every onCreate instead of being kept in a static.
		 */
		private boolean savePassData;

		/**
		 * Same flow as the font page but with request code 2; onRequestPermissionsResult shows the
		 * denial notice for both codes.
		 */
		private void requestStoragePermission() {
			if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
			} else {
				final MessageDialog dialog = new MessageDialog(getContext(), getString(R.string.save_permission_title));
				dialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
							dialog.dismiss();
						}
					}
				});
				dialog.setOkText(getString(R.string.permit));
				dialog.show();
			}
		}

		/**
		 * Asks which images to block: all images (mode 1, preselected) or the second option (mode
		 * 2). OK stores and records the mode. The other button turns the switch back off unless a
		 * non-zero mode is already stored; that setChecked(false) runs the switch listener, which
		 * records mode 0.
		 */
		private void showImageBlockDialog(Context context, Switch imageSwitch) {
			RadioGroup rootLayout = new RadioGroup(context);
			rootLayout.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(100)));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton imageAll = new RadioButton(context);
			imageAll.setLayoutParams(layoutParams);
			imageAll.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			imageAll.setId(View.generateViewId());

			imageAll.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			imageAll.setText(getString(R.string.all_image_block));
			imageAll.setChecked(true);
			if (MainActivity.customTypeface != null) {
				imageAll.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(imageAll);

			View divider = new View(context);
			RadioGroup.LayoutParams dividerParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(1));
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundColor(BrowserUtils.getThemeColor(context, R.attr.contour));
			rootLayout.addView(divider);

			layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton imageBlock = new RadioButton(context);
			imageBlock.setLayoutParams(layoutParams);
			imageBlock.setPadding(MainActivity.settings.dpToPx(6),0,0,0);
			imageBlock.setId(View.generateViewId());

			imageBlock.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			imageBlock.setText(getString(R.string.notWiFi));
			if (MainActivity.customTypeface != null) {
				imageBlock.setTypeface(MainActivity.customTypeface);
			}
			rootLayout.addView(imageBlock);

			rootLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Keeps exactly one of the two options checked.
					if(imageAll.getId() == checkedId)
						imageBlock.setChecked(false);
					else if(imageBlock.getId() == checkedId)
						imageAll.setChecked(false);
				}
			});

			final MessageDialog dialog = new MessageDialog(context,"");
			dialog.setCancelable(false);
			dialog.setButtonListeners(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int r;
					if(imageAll.isChecked()) {
						SettingActivity.imageBlock = 1;
						r = 1;
					} else {
						SettingActivity.imageBlock = 2;
						r = 2;
					}
					settingChanged = true;
					resultIntent.putExtra("imageBlock", r);
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MainActivity.settings.getInt("imageBlock",0) == 0)
						imageSwitch.setChecked(false);
					dialog.dismiss();
				}
			});
			dialog.setCustomView(rootLayout);
			dialog.show();
		}

		/**
		 * Offers the default agent and four preset ones. After the dialog is shown, the stored
		 * agent string preselects a row by matching marker substrings in a fixed order, falling
		 * back to Default.
		 */
		private void showUserAgentDialog(Context context) {
			RadioGroup rootLayout = new RadioGroup(context);
			rootLayout.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(250)));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMarginStart(MainActivity.settings.dpToPx(10));

			final RadioButton defaultAgent = new RadioButton(context);
			defaultAgent.setLayoutParams(layoutParams);
			defaultAgent.setPadding(MainActivity.settings.dpToPx(6),0,0,0);

			defaultAgent.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			defaultAgent.setText("Default");
			rootLayout.addView(defaultAgent);

			final RadioButton android44Agent = new RadioButton(context);
			android44Agent.setLayoutParams(layoutParams);
			android44Agent.setPadding(MainActivity.settings.dpToPx(6),0,0,0);

			android44Agent.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			android44Agent.setText("Android 4.4 (Chrome 33)");
			rootLayout.addView(android44Agent);

			final RadioButton chrome46Agent = new RadioButton(context);
			chrome46Agent.setLayoutParams(layoutParams);
			chrome46Agent.setPadding(MainActivity.settings.dpToPx(6),0,0,0);

			chrome46Agent.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			chrome46Agent.setText("Android 6 (Chrome 46)");
			rootLayout.addView(chrome46Agent);

			final RadioButton iphoneAgent = new RadioButton(context);
			iphoneAgent.setLayoutParams(layoutParams);
			iphoneAgent.setPadding(MainActivity.settings.dpToPx(6),0,0,0);

			iphoneAgent.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			iphoneAgent.setText("iPhone (OS 11)");
			rootLayout.addView(iphoneAgent);

			final RadioButton ipadAgent = new RadioButton(context);
			ipadAgent.setLayoutParams(layoutParams);
			ipadAgent.setPadding(MainActivity.settings.dpToPx(6),0,0,0);

			ipadAgent.setTextColor(BrowserUtils.getThemeColor(context, R.attr.iconText));
			ipadAgent.setText("iPad (OS 11)");
			rootLayout.addView(ipadAgent);

			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(rootLayout, MainActivity.customTypeface);
			}
			final MessageDialog dialog = new MessageDialog(context,"");
			dialog.setButtonListeners(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String agentz;
					// Presets come from settings.getUserAgent with indices 0 to 3. Default reads
					// the WebView's own agent and replaces its Version/4.0 token.
					if(android44Agent.isChecked()) {
						agentz = MainActivity.settings.getUserAgent(0);
					} else if(chrome46Agent.isChecked()) {
						agentz = MainActivity.settings.getUserAgent(1);
					} else if(iphoneAgent.isChecked()) {
						agentz = MainActivity.settings.getUserAgent(2);
					} else if(ipadAgent.isChecked()) {
						agentz = MainActivity.settings.getUserAgent(3);
					} else {
						WebView webView = new WebView(getActivity().getApplicationContext());
						String str = webView.getSettings().getUserAgentString();
						webView.destroy();
						agentz = str.replace("Version/4.0", "SampleBrowser/2.9.0");
					}
					resultIntent.putExtra("userAgent", agentz);
					resultIntent.putExtra("isUserAgent", true);
					settingChanged = true;
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCustomView(rootLayout);
			dialog.show();
			String str = MainActivity.settings.getString("userAgent","");
			if(str.contains("Android 4.4"))
				android44Agent.setChecked(true);
			else if(str.contains("Android 6.0"))
				chrome46Agent.setChecked(true);
			else if(str.contains("iPhone"))
				iphoneAgent.setChecked(true);
			else if(str.contains("iPad"))
				ipadAgent.setChecked(true);
			else
				defaultAgent.setChecked(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
									final ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_browser, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}

			javascriptSwitch = view.findViewById(R.id.javascriptSwitch);
			cookieSwitch = view.findViewById(R.id.CookieSwitch);
			otherCookieSwitch = view.findViewById(R.id.otherCookieSwitch);
			popupSwitch = view.findViewById(R.id.popupSwitch);
			imageSwitch = view.findViewById(R.id.imageSwitch);
			saveFormCheck = view.findViewById(R.id.saveFormData);
			savePassCheck = view.findViewById(R.id.savePassData);
			userAgentLayout = view.findViewById(R.id.userAgent);
			downloadPathLayout = view.findViewById(R.id.downloadPath);
			downloadPathText = view.findViewById(R.id.path);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.set_browser));

			// 자바스크립트
			javascriptSwitch.setChecked(getJavascript());
			// 쿠키
			cookieSwitch.setChecked(getCookie());
			// 서드파티 쿠키
			otherCookieSwitch.setChecked(getOtherCookie());
			// 팝업창
			popupSwitch.setChecked(getPopup());
			// 이미지
			imageSwitch.setChecked(imageBlock > 0);

			// The states were set above before any listener was attached, so restoring them
			// records nothing. The image switch is on for any mode above 0.
			javascriptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					settingChanged = true;
					javascript = isChecked;
					resultIntent.putExtra("javascript", isChecked);
				}
			});
			cookieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					settingChanged = true;
					cookie = isChecked;
					resultIntent.putExtra("cookie", isChecked);
				}
			});

			otherCookieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					settingChanged = true;
					otherCookie = isChecked;
					resultIntent.putExtra("otherCookie", isChecked);
				}
			});
			popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					settingChanged = true;
					popup = isChecked;
					resultIntent.putExtra("popup", isChecked);
				}
			});

			imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
					// Turning the switch on asks for a mode first. Turning it off records mode 0
					// at once.
					if(isChecked) {
						showImageBlockDialog(buttonView.getContext(), imageSwitch);
					} else {
						int r = 0;
						settingChanged = true;
						imageBlock = r;
						resultIntent.putExtra("imageBlock", r);
					}
				}
			});

			saveFormCheck.setChecked(getSaveFormData());
			savePassCheck.setChecked(savePassData);

			// By the time onClick runs the box has already toggled, so isChecked is the new value.
			// It goes to the static flag and to resultIntent.
			saveFormCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (saveFormCheck.isChecked()) {
						settingChanged = true;
						saveFormData = true;
						resultIntent.putExtra("saveFormData", true);
						saveFormCheck.setChecked(true);
					} else {
						settingChanged = true;
						saveFormData = false;
						resultIntent.putExtra("saveFormData", false);
						saveFormCheck.setChecked(false);
					}
				}
			});
			savePassCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Written straight to settings and to MainActivity, bypassing resultIntent and
					// settingChanged.
					MainActivity.savePassData = savePassCheck.isChecked();
					MainActivity.settings.putBoolean("savePassData", savePassCheck.isChecked());
				}
			});

			userAgentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUserAgentDialog(v.getContext());
				}
			});

			downloadPathLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Needs storage permission. Without it only the request is made, and the user
					// has to tap again.
					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestStoragePermission();
						return;
					}
					final FolderDialog folder = new FolderDialog(getContext());
					folder.setCurrentPath(MainActivity.settings.getDownloadPath());
					folder.setButtonListeners(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String path = folder.getCurrentPath();
							MainActivity.settings.putString("downPath", path);
							// The shared storage root prefix is stripped for display:
							// /storage/emulated/0/Download shows as /Download.
							downloadPathText.setText(path.replaceAll("^/storage/emulated/0", ""));
							folder.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							folder.dismiss();
						}
					});
					folder.show();
				}
			});

			// download path
			downloadPathText.setText(MainActivity.settings.getDownloadPath().replaceAll("^/storage/emulated/0", ""));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reset on each creation so that only changes made in this view report
			// webSettingUpdate.
			settingChanged = false;
			if(getJavascript() == null)
				javascript = MainActivity.settings.getBoolean("javascript", true);
			if(getCookie() == null)
				cookie = MainActivity.settings.getBoolean("cookie", true);
			if(getOtherCookie() == null)
				otherCookie = MainActivity.settings.getBoolean("otherCookie", false);
			if(getPopup() == null)
				popup = MainActivity.settings.getBoolean("popup", false);
			if(imageBlock == null)
				imageBlock = MainActivity.settings.getInt("imageBlock",0);
			if(getSaveFormData() == null)
				saveFormData = MainActivity.settings.getBoolean("saveFormData", true);
			savePassData = MainActivity.settings.getBoolean("savePassData", true);
		}

		@Override
		public void onDestroyView() {
			if(settingChanged)
				resultIntent.putExtra("webSettingUpdate", true);
			super.onDestroyView();
		}

	}

	/**
	 * Language list. Choosing a different language asks for confirmation, then stores the language
	 * and country, sets the locale, and finishes the activity with the finish flag.
	 */
	public static final class LanguageSettingFragment extends Fragment {
		private ListView languageList;
		private SetListAdapter languageAdapter;

		private void changeLanguage(String language) {
			// A code with a hyphen carries its own country: zh-TW gives language zh and country
			// TW. A plain code keeps the current locale's country.
			String country;
			if(!language.contains("-"))
				country = BrowserViewUtils.locale.getCountry();
			else {
				String[] param = language.split("-");
				language = param[0];
				country = param[1];
			}
			final String fLanguage = language, fCountry = country;
			final MessageDialog dialog = new MessageDialog(getContext(), getString(R.string.effect_ex));
			dialog.setButtonListeners(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.settings.putString("lng", fLanguage);
					MainActivity.settings.putString("country", fCountry);
					BrowserViewUtils.setLocale(new Locale(fLanguage, fCountry));
					resultIntent.putExtra("finish", true);
					getActivity().setResult(201, resultIntent);
					getActivity().finish();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_language, container, false);
			languageAdapter = new SetListAdapter(getContext());
			languageList = view.findViewById(R.id.lngList);
			languageList.setAdapter(languageAdapter);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			String lng = MainActivity.settings.getString("lng", BrowserViewUtils.locale.getLanguage());
			// Chinese needs the country to tell its two rows apart, so the selected key becomes
			// zh-CN or zh-TW. Other languages use the bare code.
			languageAdapter.setSelectedKey(lng.equals("zh") ? lng + "-" + MainActivity.settings.getString("country", BrowserViewUtils.locale.getCountry()) : lng);
			languageAdapter.addItem(new FontSpec("العربية", "ar"));
			languageAdapter.addItem(new FontSpec("বাঙালি", "bn"));
			languageAdapter.addItem(new FontSpec("Deutsch", "de"));
			languageAdapter.addItem(new FontSpec("English", "en"));
			languageAdapter.addItem(new FontSpec("Español", "es"));
			languageAdapter.addItem(new FontSpec("Français", "fr"));
			languageAdapter.addItem(new FontSpec("हिन्दी", "hi"));
			languageAdapter.addItem(new FontSpec("Indonesia", "in"));
			languageAdapter.addItem(new FontSpec("Italiano", "it"));
			languageAdapter.addItem(new FontSpec("日本語", "ja"));
			languageAdapter.addItem(new FontSpec("한국어", "ko"));
			languageAdapter.addItem(new FontSpec("Melayu", "ms"));
			languageAdapter.addItem(new FontSpec("Português", "pt"));
			languageAdapter.addItem(new FontSpec("Русский", "ru"));
			languageAdapter.addItem(new FontSpec("ภาษาไทย", "th"));
			languageAdapter.addItem(new FontSpec("Türkçe", "tr"));
			languageAdapter.addItem(new FontSpec("Tiếng Việt", "vi"));
			languageAdapter.addItem(new FontSpec("简体字", "zh-CN"));
			languageAdapter.addItem(new FontSpec("繁體字", "zh-TW"));
			languageAdapter.notifyDataSetChanged();

			languageList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FontSpec selectedItem = languageAdapter.getItem(position);
					// Clicking the language that is already selected does nothing.
					if(!languageAdapter.getSelectedKey().equals(selectedItem.getUrl())) {
						changeLanguage(selectedItem.getUrl());
					}
				}
			});
		}
	}

	/**
	 * Theme chooser with two values, 0 and 1, where the stored one is shown bold in the highlight
	 * colour. Confirming stores the value and finishes the activity with the finish flag.
	 */
	public static final class ThemeSettingFragment extends Fragment {
		private TextView defaultThemeText;
		private TextView blackThemeText;

		private void confirmThemeChange(final int value) {
			final MessageDialog dialog = new MessageDialog(getContext(), getString(R.string.effect_ex));
			dialog.setButtonListeners(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.settings.putInt("theme", value);
					resultIntent.putExtra("finish", true);
					getActivity().setResult(201, resultIntent);
					getActivity().finish();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.set_theme, container, false);
			if (MainActivity.customTypeface != null) {
				BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
			}
			defaultThemeText = view.findViewById(R.id.defaultValue);
			blackThemeText = view.findViewById(R.id.black);
			// With a stored value other than 0 or 1, neither row is highlighted.
			int theme = MainActivity.settings.getInt("theme", 0);
			if(theme == 0) {
				defaultThemeText.setTypeface(defaultThemeText.getTypeface(), Typeface.BOLD);
				defaultThemeText.setTextColor(Color.parseColor("#ca4e57"));
			} else if(theme == 1) {
				blackThemeText.setTypeface(blackThemeText.getTypeface(), Typeface.BOLD);
				blackThemeText.setTextColor(Color.parseColor("#ca4e57"));
			}
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			titleText.setText(getString(R.string.theme));
			((View)defaultThemeText.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmThemeChange(0);
				}
			});
			((View)blackThemeText.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmThemeChange(1);
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}
}
