/*
 * Shows a list of news items, either fetched through NewsManager or, when the launching intent
 * carries an index, a single item taken from the layer service. Fetched items are split into
 * public ones (no points) and club ones (with points). categoryNews points at one of those lists,
 * and visibleNews holds what the adapter renders, so switching category or filtering only
 * reassigns visibleNews and notifies the adapter. Loading and filtering both show a cancelable
 * progress dialog, and results are applied inside Runnables posted to the application handler. A
 * session listener, subscribed from onResume to onPause, refreshes the rows on each RefreshEvent.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapNoticiaViewer;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;

import unnamed.Waypoint.Anchor;
import unnamed.NewsManager.NewsDisplayMode;
import unnamed.NewsManager.NewsItem;
import unnamed.NewsManager.NewsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NewsListFragment extends SherlockListFragment {
	private Dialog loadingDialog;
	private ArrayList<NewsItem> allNews = new ArrayList<NewsItem>();
	private ArrayList<NewsItem> publicNews = new ArrayList<NewsItem>();
	private ArrayList<NewsItem> clubNews = new ArrayList<NewsItem>();
	/**
	 * Starts as an alias of publicNews, not a copy; the category menu handlers compare it by
	 * reference to tell which category is shown.
	 */
	private ArrayList<NewsItem> categoryNews = publicNews;
	/**
	 * May alias categoryNews, a clone of allNews, or a fresh filtered list; getCount and getView
	 * read only this field.
	 */
	private ArrayList<NewsItem> visibleNews = categoryNews;
	private NewsListener newsLoadCallback;
	private QuickActionBar quickActions;
	private View anchorView;
	/**
	 * Indexed by item.getSegmentCount(), so every segment count that occurs must be a valid index
	 * into this array.
	 */
	private String[] typeNames = new String[0];
	/**
	 * Distinct type names and descriptions from the last load, in first-seen order; the choice
	 * dialogs map the chosen index straight back into these arrays.
	 */
	private String[] availableTypeNames = new String[0];
	private String[] availableNames = new String[0];
	/**
	 * -1 means normal list mode; any other value from the "index_noticia" extra selects
	 * single-item mode.
	 */
	private long newsIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newsIndex = getActivity().getIntent().getLongExtra("index_noticia",
				-1);
		typeNames = getResources().getStringArray(R.array.entries_list_tipos_noticias);
		// The options menu exists only in list mode, so the single-item view gets no reload, sort
		// or category buttons.
		if (newsIndex == -1) {
			setHasOptionsMenu(true);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item ids 3, 4, 5 and 11 are the ones matched in onOptionsItemSelected; 3 reloads.
		MenuItem microfono3 = menu.addSubMenu(3, 3, 0, "").getItem();
		microfono3.setIcon(R.drawable.aw_boton_recargar);
		microfono3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 11, 0, "").setIcon(R.drawable.aw_boton_ordenar)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The club and public toggles are added only when the user has credentials and a club is
		// configured.
		if (Aplicacion.instance.hasCredentials() && Aplicacion.instance.multitrackSettings.club != null) {
			MenuItem microfono4 = menu.addSubMenu(4, 4, 0, "").getItem();
			microfono4.setIcon(R.drawable.aw_boton_not_local);
			microfono4.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			MenuItem microfono5 = menu.addSubMenu(5, 5, 0, "").getItem();
			microfono5.setIcon(R.drawable.aw_boton_not_general);
			microfono5.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.aw_noticias_picker, container, false);
		ImageView splash = (ImageView) view.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(splash);

		final TextView title = (TextView) view
				.findViewById(R.id.Tv_visor);
		title.setText(R.string.aw_noticias);

		anchorView = view.findViewById(R.id.ancla);

		setListAdapter(new NewsAdapter());

		if (newsIndex == -1) {
			loadNews();
		} else {
			
			NewsItem[] noti = NoticasAvisosLayerService.getInstance().getNews(); 
			// If the array is null or too short, the lists stay empty. For example, index 2 with
			// two items gives 2 > 2, which is false, so nothing is shown.
			if(noti != null &&noti.length>newsIndex)
			{
				allNews.clear();
				 allNews.add(noti[(int) newsIndex]);
				for (NewsItem item : allNews) {
						if (item.getPointCount() == 0) {
							publicNews.add(item);
						} else {
							clubNews.add(item);
						}
					}
				
				// An item with points lands in clubNews and the view switches to it; otherwise the
				// default alias to publicNews stays.
				if (clubNews.size() > 0){
					categoryNews = clubNews;
					visibleNews = categoryNews;
				}
			}
			
		}
		return view;

	}

	/**
	 * Each call creates a new NewsManager and stores the new callback in newsLoadCallback.
	 */
	private void loadNews() {
		NewsManager manager = new NewsManager();
		showLoadingDialog();
		newsLoadCallback = new NewsListener() {
			@Override
			public void onNewsLoaded(final NewsItem[] news) {
				Aplicacion.instance.postOnHandler(new Runnable() {
					@Override
					public void run() {
						// Skips everything, including dismissing the dialog, when the activity is
						// gone or finishing, so a late result does not touch a detached fragment.
						if (getActivity() == null || getActivity().isFinishing())
							return;
						dismissLoadingDialog();
						allNews.clear();
						publicNews.clear();
						clubNews.clear();

						ArrayList<String> filteredClubs = new ArrayList<String>();
						ArrayList<String> filteredTypes = new ArrayList<String>();
						boolean added;
						for (NewsItem item : news) {
							// MAPA items are left out of every list here, but are still passed in
							// full to applyNews below.
							if (item.getMode() == NewsDisplayMode.MAPA)
								continue;

							allNews.add(item);

							if (item.getPointCount() == 0) {
								publicNews.add(item);
							} else {
								clubNews.add(item);
							}

							// Descriptions are deduplicated with contains. For example, "A", "B",
							// "A" yields availableNames ["A", "B"].
							if (item.getDescription() != null) {
								if (!filteredClubs
										.contains(item.getDescription()))
									filteredClubs.add(item.getDescription());
							}
							added = filteredTypes.contains(typeNames[item
									.getSegmentCount()]);
							if (!added) {
								filteredTypes
										.add(typeNames[item.getSegmentCount()]);
							}
						}

						availableNames = new String[filteredClubs.size()];
						filteredClubs.toArray(availableNames);
						availableTypeNames = new String[filteredTypes.size()];
						filteredTypes.toArray(availableTypeNames);

						// Club news is preferred whenever any exists; otherwise the view falls
						// back to public news.
						if (clubNews.size() > 0) {
							categoryNews = clubNews;
							visibleNews = categoryNews;
						} else {
							categoryNews = publicNews;
							visibleNews = categoryNews;
						}
						((NewsAdapter) getListAdapter())
								.notifyDataSetChanged();

						// The whole fetched array, MAPA items included, goes to the layer service.
						NoticasAvisosLayerService.getInstance().applyNews(news,
								true);

					}
				});
			}
		};
		manager.fetchNews(newsLoadCallback, Aplicacion.instance.multitrackSettings.club, false);
	}

	private void showLoadingDialog() {
		// Any previous dialog is dismissed first, so only one is tracked in loadingDialog.
		dismissLoadingDialog();
		ProgressDialog dialog = new ProgressDialog(getActivity()) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};

		dialog.setMessage(getString(R.string.proceso_largo));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling finishes the whole activity, whether the dialog was shown by loading
				// or by filtering.
				getActivity().finish();

			}
		});
		loadingDialog = dialog;
		loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		// Dismiss errors are swallowed, and the field is cleared in every case, so later isShowing
		// checks see null.
		if (loadingDialog != null && loadingDialog.isShowing())
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
		loadingDialog = null;
	}

	@Override
	public void onPause() {
		final EventBus trackStore = Aplicacion.instance.getTrackStore();
		// Pairs with the subscribe in onResume, so refresh events reach the adapter only while the
		// fragment is resumed.
		trackStore.unsubscribe(RefreshEvent.TYPE, newsChangeListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		final EventBus trackStore = Aplicacion.instance.getTrackStore();
		trackStore.subscribe(RefreshEvent.TYPE, newsChangeListener);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// getView() is already null in onDestroy, so the views are cleaned here.
		View view = getView();
		if (view != null) {
			ViewCleaner.clean(view);
		}
		super.onDestroyView();
		// Lists are cleared after the view is cleaned up; the fragment keeps the list objects
		// themselves.
		allNews.clear();
		clubNews.clear();
		publicNews.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			loadNews();
			break;
		case android.R.id.home:
			getActivity().finish();
			break;
		case 4:
			// This is a reference comparison: the toggle acts only when the other category is
			// current, then shows a toast and redraws.
			if (categoryNews == publicNews) {
				categoryNews = clubNews;
				visibleNews = categoryNews;
				Aplicacion.instance.showToast(
						R.string.aw_not_club, Toast.LENGTH_LONG);
				((NewsAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;
		case 5:
			if (categoryNews == clubNews) {
				categoryNews = publicNews;
				visibleNews = categoryNews;
				Aplicacion.instance.showToast(
						R.string.aw_not_publicas, Toast.LENGTH_LONG);
				((NewsAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;
		case 11:
			showQuickActions();
			break;
		default:
			break;
		}
		// Returns false even for handled items.
		return false;

	}

	private void showQuickActions() {
		// A new bar anchored on anchorView is built on every call, and its three items are
		// dispatched by their integer tags 0 to 2.
		quickActions = new QuickActionBar(anchorView);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissQuickActions();
				final ActionItem item = (ActionItem) v.getTag();
				// The tag was set as an int and is autoboxed, so it unboxes back to 0, 1 or 2.
				switch ((Integer) item.getTag()) {
				case 0:
					ExportDialog dialog3 = new ExportDialog();
					dialog3.createDialog(getActivity(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only a non-negative which is used to index availableNames; other
							// values are ignored.
							if (which >= 0) {
								filterNews(null, availableNames[which], null);
							}
						}
					}, availableNames).show();
					break;
				case 1:
					ExportDialog dialog4 = new ExportDialog();
					dialog4.createDialog(getActivity(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which >= 0) {
								filterNews(null, null,
										availableTypeNames[which]);
							}
						}
					}, availableTypeNames).show();
					break;
				case 2:
					// This clears any filter and category by showing a shallow copy of every
					// loaded item.
					visibleNews = (ArrayList<NewsItem>) allNews.clone();
					((NewsAdapter) getListAdapter()).notifyDataSetChanged();
					break;
				default:
					break;

				}

			}
		};
		ActionItem actionItem = null;

		actionItem = new ActionItem();
		actionItem.setTitle(getString(R.string.qa_club));
		actionItem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_ordenar2));
		actionItem.setOnClickListener(onClickListener);
		actionItem.setTag(0);
		quickActions.addActionItem(actionItem);

		actionItem = new ActionItem();
		actionItem.setTitle(getString(R.string.qa_filtrar_tipo));
		actionItem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_filtro_tipo));
		actionItem.setOnClickListener(onClickListener);
		actionItem.setTag(1);
		quickActions.addActionItem(actionItem);
		
		actionItem = new ActionItem();
		actionItem.setTitle(getString(R.string.qa_desfiltrar));
		actionItem.setIcon(getResources().getDrawable(
				R.drawable.aw_boton_ordenar));
		actionItem.setOnClickListener(onClickListener);
		actionItem.setTag(2);
		quickActions.addActionItem(actionItem);
		
		quickActions.setAnimStyle(3);
		quickActions.show();
	}

	protected void dismissQuickActions() {
		if (quickActions != null) {
			try {
				// The finally block nulls the field even when dismiss throws.
				quickActions.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				quickActions = null;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only redraws the rows from visibleNews; it does not reload or refilter.
	 */
	private SessionListener newsChangeListener = new SessionListener() {
		@Override
		public void onSessionEvent(RefreshEvent event) {
			((NewsAdapter) getListAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Only one criterion is applied, with precedence filter, then club, then type. A call is
	 * dropped while a dialog is showing or the activity is finishing. allNews is copied before the
	 * worker thread starts, so the thread iterates a snapshot rather than the live list.
	 */
	public void filterNews(final String filter, final String club,
			final String type) {
		if (getActivity().isFinishing()
				|| (loadingDialog != null && loadingDialog.isShowing()))
			return;

		showLoadingDialog();
		final ArrayList<NewsItem> source = new ArrayList<NewsItem>(allNews);
		new Thread() {
			public void run() {
				final ArrayList<NewsItem> listen = new ArrayList<NewsItem>();
				if (filter != null) {
					for (NewsItem item : source) {
						// Since && binds tighter than ||, each clause is a null check plus
						// contains, and the item matches if its title, description or subtitle
						// contains filter. The fields are lowercased, and filter is used as given.
						if (item.getTitle() != null
								&& item.getTitle().toLowerCase(Locale.getDefault())
										.contains(filter)
								|| item.getDescription() != null
								&& item.getDescription().toLowerCase(Locale.getDefault())
										.contains(filter)
								|| item.getSubtitle() != null
								&& item.getSubtitle().toLowerCase(Locale.getDefault())
										.contains(filter)) {
							listen.add(item);
						}
					}
				} else if (club != null) {
					for (NewsItem item : source) {
						if (item.getDescription() != null
								&& item.getDescription().equals(club))
							listen.add(item);
					}
				} else {
					for (NewsItem item : source) {
						// Matches when the typeNames entry for the item's segment count is the
						// same String object as type. availableTypeNames holds references taken
						// from typeNames.
						if (typeNames[item.getSegmentCount()] == type) {
							listen.add(item);
						}
					}
				}

				Aplicacion.instance.postOnHandler(new Runnable() {
					@Override
					public void run() {
						// The result is applied only while the fragment is resumed; the dialog is
						// dismissed either way.
						if (isResumed()) {
							visibleNews = listen;
							((NewsAdapter) getListAdapter())
									.notifyDataSetChanged();
						}
						dismissLoadingDialog();
					}
				});

			}
		}.start();

	}

	// Clase del adaptador

	class NewsAdapter extends BaseAdapter {
		View.OnClickListener mapClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewsItem abierta = (NewsItem) v.getTag();
				Intent mainIntent = new Intent(getActivity(),
						ActivityMapNoticiaViewer.class);
				// The item's id is passed under the same "index_noticia" key that onCreate reads.
				mainIntent.putExtra("index_noticia", abierta.id);
				startActivity(mainIntent);

			}
		};

		/**
		 * Fixed US locale, with a day-month-year and 24-hour hours:minutes pattern.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm", Locale.US);

		@Override
		public int getCount() {
			return visibleNews.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; a new row is inflated only when none is offered, with a null
			// parent.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.aw_noticiaslist, null);
			TextView nombreRuta = (TextView) convertView
					.findViewById(R.id.NombreWpt);
			TextView noticia = (TextView) convertView
					.findViewById(R.id.Tv_descr);
			TextView fecha = (TextView) convertView
					.findViewById(R.id.Ciudad);
			TextView titulo = (TextView) convertView.findViewById(R.id.tv_titulo);

			ImageView icono = (ImageView) convertView.findViewById(R.id.Foto);

			ImageView im_avisos_hay = (ImageView) convertView
					.findViewById(R.id.im_avisos_hay);
			// The listener and tag are set on every bind, because a recycled row may still carry a
			// previous item.
			im_avisos_hay.setOnClickListener(mapClickListener);

			final NewsItem item = visibleNews.get(position);
			im_avisos_hay.setTag(item);

			// LISTADO items hide the map icon; every other mode shows it.
			if (item.getMode() == NewsManager.NewsDisplayMode.LISTADO)
				im_avisos_hay.setVisibility(View.GONE);
			else
				im_avisos_hay.setVisibility(View.VISIBLE);

			nombreRuta.setText(item.getDescription());
			titulo.setText(item.getTitle());
			noticia.setMovementMethod(LinkMovementMethod.getInstance());
			// The subtitle is rendered as HTML, and LinkMovementMethod makes its links tappable; a
			// null subtitle shows empty text.
			noticia.setText(item.getSubtitle() != null ? Html.fromHtml(item.getSubtitle()) : "");
			fecha.setText(dateFormat.format(item.getDate()));
			ImageView tipo = (ImageView) convertView.findViewById(R.id.iv_icono);

			BitmapPoint firstTrack = item.getFirstTrack();
			// Bitmaps are prepared on first display and then reused from the BitmapPoint on later
			// binds.
			if (firstTrack != null && firstTrack.bitmap == null)
				firstTrack.prepareBitmap(Anchor.CENTRO_ABAJO);
			if (firstTrack != null && firstTrack.bitmap != null) {
				tipo.setImageBitmap(firstTrack.bitmap);
			} else {
				tipo.setImageDrawable(null);
			}

			BitmapPoint secondTrack = item.getSecondTrack();
			if (secondTrack != null) {
				if (secondTrack.bitmap == null)
					secondTrack.prepareBitmap(Anchor.CENTRO_ABAJO);
				if (secondTrack.bitmap != null) {
					// A bitmap narrower than 6 pixels is treated as no image, and the view is
					// hidden.
					if (secondTrack.bitmap.getWidth() < 6) {
						icono.setVisibility(View.GONE);
					} else {
						icono.setVisibility(View.VISIBLE);
						icono.setImageBitmap(secondTrack.bitmap);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icono
								.getLayoutParams();
						// Height is capped at 200 density-scaled pixels. For example, at density 2
						// the cap is 400, so a 600-pixel bitmap gets 400 and a 300-pixel one keeps
						// 300.
						if (secondTrack.bitmap.getHeight() > (Aplicacion.instance.settings.density * 200))
							params.height = (int) (Aplicacion.instance.settings.density * 200);
						else
							params.height = secondTrack.bitmap.getHeight();
						icono.setLayoutParams(params);
					}
				} else
					icono.setVisibility(View.GONE);
			} else {
				icono.setVisibility(View.GONE);
			}

			// The row is tagged with its item for code that reads the view tag.
			convertView.setTag(item);

			return convertView;
		}

	}

}
