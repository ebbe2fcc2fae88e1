/*
 * Runs a single screen with a header of three preview images, a three-column grid of entries
 * loaded through Helper, and a full-screen pager over the same previews. onCreate wires up the
 * pager and the grid, then calls load, whose callback fills DataAdapter and may open the rate
 * prompt that shouldShowRate chose. Shared preferences hold the apply time, the last rate time and
 * a rate count: logApply and logRateYes write them, and shouldShowRate reads them on the next
 * start. onApply either retries loading, hands off to the launcher package, or offers to install
 * it.
 */
package com.elbelix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.startapp.sdk.adsbase.StartAppAd

abstract class Base : Activity() {

	private lateinit var recyclerView: RecyclerView
	private lateinit var pager: ViewPager
	/**
	 * Holds the full-screen pager, and its visibility decides whether back closes it or leaves the
	 * activity.
	 */
	private lateinit var overView: View
	/**
	 * Left non-private so subclasses can read it, and being lateinit it may only be touched after
	 * onCreate assigns it.
	 */
	lateinit var pref:SharedPreferences
	private lateinit var dataAdapter: DataAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.main_layout)
		StartAppAd.showSplash(this, savedInstanceState)
		pref = getSharedPreferences("com.squareup.picasso_pref", MODE_PRIVATE)
		overView = findViewById(R.id.over)
		pager = findViewById(R.id.pager)
		// A limit of one page a screen keeps every page alive.
		pager.offscreenPageLimit = screens.size
		pager.adapter = PageAdapter(this)
		recyclerView = findViewById(R.id.recyclerview)
		dataAdapter = DataAdapter(this)
		val lm = GridLayoutManager(this, 3)
		// Data rows (view type 3) take one of the three spans, so entries sit three to a row,
		// while the header and the loading row span the full width.
		lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return if (dataAdapter.getItemViewType(position) == 3) 1 else 3
			}
		}
		recyclerView.layoutManager = lm
		recyclerView.adapter = dataAdapter
		// The rate decision is taken before loading, from the preferences as they stand at
		// startup.
		load(shouldShowRate())

	}

	/**
	 * Results arrive through Helper.Delegate: on success the list replaces the adapter contents,
	 * and on error the adapter drops its loading row. A retry passes false, so the rate prompt is
	 * never repeated from a retry.
	 */
	private fun load(rateAlert: Boolean) {
		Helper.initiate(this, object : Helper.Delegate {
			override fun success(dataList: List<Data>) {
				dataAdapter.setData(dataList)
				if (rateAlert) {
					openRateAlert()
				}
			}

			override fun error() {
				dataAdapter.onError()
			}
		})
	}

	/**
	 * Returns false until an apply has been recorded, and true when no rate has happened since the
	 * last apply. Otherwise it is true only if the count is at most 3 and more than an hour has
	 * passed. For example, count 2 rated 90 minutes ago gives true, 30 minutes ago gives false,
	 * and count 4 always gives false.
	 */
	private fun shouldShowRate(): Boolean {
		val applyTime = pref.getLong(KEY_APPLY_TIME, 0)
		if (applyTime == 0L)
			return false
		val rateTime = pref.getLong(KEY_RATE_TIME, 0)
		if (applyTime < rateTime) {
			val rateCount = pref.getInt(KEY_RATE_COUNT, 0)
			if (rateCount > 3)
				return false
			val sinceRate = System.currentTimeMillis() - rateTime
			if (sinceRate > DateUtils.HOUR_IN_MILLIS)
				return true
			return false
		}
		return true

	}

	override fun onBackPressed() {
		// Back first closes an open pager overlay, and only a second press leaves the activity.
		if (overView.visibility == View.VISIBLE) {
			overView.visibility = View.GONE
			return
		}
		super.onBackPressed()
	}

	@Suppress("UNUSED_PARAMETER")
	fun onApply(v: View) {
		val pn = Helper.LAUNCHER_PACKAGE_NAME
		// An empty launcher package means data has not loaded, so offer a retry.
		if (pn.isEmpty())
			openNetworkAlert()
		else if (isInstalledPackage(pn)) {
			logApply()
		} else
			showAppNotFound()
	}

	@Suppress("UNUSED_PARAMETER")
	fun onClose(v: View) {
		overView.visibility = View.GONE
	}

	@Suppress("UNUSED_PARAMETER")
	fun openRate(v: View) {
		openRateAlert()
	}

	/**
	 * Both menu actions swallow any exception thrown while starting the intent and still report
	 * the item as handled.
	 */
	fun openMenu(v: View) {
		val popupMenu = PopupMenu(this, v)
		popupMenu.inflate(R.menu.menu)
		popupMenu.setOnMenuItemClickListener {
			when (it.itemId) {
				R.id.share -> {
					try {
						startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
								.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share, packageName))
								.setType("text/plain"), "Share via"))
					} catch (ignore: Exception) {
					}
					return@setOnMenuItemClickListener true
				}
				R.id.info -> {
					try {
						startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(PRIVACY_LINK)))
					} catch (ignore: Exception) {
					}
					return@setOnMenuItemClickListener true
				}
				else -> return@setOnMenuItemClickListener false
			}
		}
		popupMenu.show()
	}

	internal fun openScreen(pos: Int) {
		// The page is set before the overlay is shown, so the chosen preview is the one that
		// appears.
		pager.currentItem = pos
		overView.visibility = View.VISIBLE
	}

	/**
	 * Tries the market: scheme first and falls back to the web store page if starting it throws;
	 * used for grid entries and for rating this app.
	 */
	internal fun openPackage(appPackageName: String) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
		} catch (anfe: Exception) {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
		}
	}

	/**
	 * Uses the same store fallback as openPackage, but after the market page opens it also copies
	 * this app's own package name to the clipboard. The copy is skipped when the market intent
	 * throws.
	 */
	private fun openLauncherPackage(appPackageName: String) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
			val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			cm.setPrimaryClip(ClipData.newPlainText("package", packageName))
		} catch (anfe: Exception) {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
		}
	}

	/**
	 * Shown when the launcher is missing or fails to start, and its install button opens the
	 * launcher's store page.
	 */
	private fun showAppNotFound() {
		AlertDialog.Builder(this)
				.setTitle(R.string.app_not_found_title)
				.setMessage(R.string.app_not_found_message)
				.setPositiveButton(R.string.btn_install) { _, _ ->
					openLauncherPackage(Helper.LAUNCHER_PACKAGE_NAME)
				}
				.setNegativeButton(R.string.btn_not_now, null)
				.create()
				.show()
	}


	private fun openNetworkAlert() {
		AlertDialog.Builder(this)
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_message)
				.setPositiveButton(R.string.btn_retry) { _, _ ->
					load(false)
				}
				.setNegativeButton(R.string.btn_not_now, null)
				.create()
				.show()
	}

	/**
	 * Only the positive button records anything, so dismissing leaves the stored count and time
	 * unchanged.
	 */
	private fun openRateAlert() {
		AlertDialog.Builder(this)
				.setTitle(R.string.alert_rate_title)
				.setMessage(R.string.alert_rate_message)
				.setPositiveButton(R.string.btn_rate) { _, _ ->
					logRateYes()
				}
				.setNegativeButton(R.string.btn_not_now, null)
				.create()
				.show()
	}

	/**
	 * Row 0 is always the header. While loading, row 1 is a placeholder; after that, row n maps to
	 * dataList[n - 1], so three entries make four rows.
	 */
	private class DataAdapter(val activity: Base) : RecyclerView.Adapter<DataAdapter.Holder>() {

		val layoutInflater = activity.layoutInflater
		private val dataList = ArrayList<Data>()
		/**
		 * Starts true so the first layout shows the header plus the placeholder, and the code here
		 * only ever sets it to false.
		 */
		var loading:Boolean = true

		@SuppressLint("NotifyDataSetChanged")
		fun setData(list: List<Data>) {
			loading = false
			dataList.clear()
			dataList.addAll(list)
			notifyDataSetChanged()
		}

		@SuppressLint("NotifyDataSetChanged")
		fun onError() {
			loading = false
			notifyDataSetChanged()
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
			return when (viewType) {
				1 -> TopHolder(layoutInflater.inflate(R.layout.top_layout, parent, false))
				2 -> Holder(layoutInflater.inflate(R.layout.loading, parent, false))
				else -> DataHolder(layoutInflater.inflate(R.layout.data, parent, false))
			}
		}

		override fun getItemViewType(position: Int): Int {
			return if (position == 0) 1 else if (loading) 2 else 3
		}

		override fun getItemCount(): Int {
			// While loading it returns 2 (header and placeholder), with no entries 1 (header
			// alone), and otherwise the header plus one row per entry.
			return if (loading) 2 else if (dataList.isEmpty()) 1 else 1 + dataList.size
		}

		override fun onBindViewHolder(holder: Holder, position: Int) {
			// The position > 0 check keeps row 0 from indexing dataList, and the placeholder
			// Holder binds nothing.
			if (holder is DataHolder && position > 0)
				holder.onBind(activity, dataList[position - 1])
			else if (holder is TopHolder) {
				holder.onBind(activity)
			}
		}

		open class Holder(view: View) : RecyclerView.ViewHolder(view)

		class TopHolder(view: View) : Holder(view) {
			private val screen1: ImageView = view.findViewById(R.id.screen_1)
			private val screen2: ImageView = view.findViewById(R.id.screen_2)
			private val screen3: ImageView = view.findViewById(R.id.screen_3)
			fun onBind(activity: Base) {
				screen1.loadPath(screens[0])
				screen2.loadPath(screens[1])
				screen3.loadPath(screens[2])
				// The button label switches on whether the launcher package is installed and is
				// rechecked on every bind.
				itemView.findViewById<Button>(R.id.bapply).setText(if (activity.isInstalledPackage(Helper.LAUNCHER_PACKAGE_NAME)) R.string.apply_theme else R.string.apply_theme_1)
				screen1.setOnClickListener { activity.openScreen(0) }
				screen2.setOnClickListener { activity.openScreen(1) }
				screen3.setOnClickListener { activity.openScreen(2) }
			}
		}

		class DataHolder(view: View) : Holder(view) {
			private val thumbView:ImageView = view.findViewById(R.id.thumb)
			private val nameView:TextView = view.findViewById(R.id.name)

			fun onBind(activity: Base, data: Data) {
				thumbView.loadUrl(data.thumb)
				nameView.text = data.name
				itemView.setOnClickListener { activity.openPackage(data.packName) }
			}
		}
	}

	/**
	 * Each page object is the inflated view itself, so isViewFromObject compares it with the view
	 * and destroyItem removes it; tapping a page closes the overlay through onClose.
	 */
	private class PageAdapter(val base: Base) : PagerAdapter() {
		override fun isViewFromObject(view: View, obj: Any): Boolean {
			return obj == view
		}

		override fun getCount(): Int {
			return screens.size
		}

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val view = LayoutInflater.from(container.context).inflate(R.layout.layout_full, container, false)
			container.addView(view)
			view.findViewById<ImageView>(R.id.screen).loadPath(screens[position])
			view.setOnClickListener { base.onClose(it) }
			return view
		}

		override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
			if (obj is View)
				container.removeView(obj)
			else super.destroyItem(container, position, obj)

		}
	}

	/**
	 * Starts the launcher with its action, passing this app's package as an extra. Only if that
	 * start does not throw does it store the apply time and reset the count to 0, which makes
	 * shouldShowRate return true next start, and then it finishes the task; any exception shows
	 * the install dialog instead.
	 */
	private fun logApply() {
		try {
			startActivity(Intent(Helper.LAUNCHER_INTENT_ACTION)
					.setPackage(Helper.LAUNCHER_PACKAGE_NAME)
					.putExtra("package", packageName))
			pref.edit()
					.putLong(KEY_APPLY_TIME, System.currentTimeMillis())
					.putInt(KEY_RATE_COUNT, 0)
					.apply()
			finishAffinity()
		} catch (ane: Exception) {
			showAppNotFound()
		}
	}

	/**
	 * Raises the count and stamps a rate time later than the apply time, so shouldShowRate then
	 * waits an hour and stops once the count passes 3, before opening this app's own store page.
	 */
	private fun logRateYes() {
		pref.edit()
				.putInt(KEY_RATE_COUNT, 1 + pref.getInt(KEY_RATE_COUNT, 0))
				.putLong(KEY_RATE_TIME, System.currentTimeMillis())
				.apply()
		openPackage(packageName)
	}

	companion object {
		/**
		 * These asset paths feed the header, the pager count and the offscreen limit, and
		 * TopHolder reads the first three by index.
		 */
		val screens = listOf("screen/screen_1.webp", "screen/screen_2.webp", "screen/screen_3.webp")
		const val KEY_APPLY_TIME = "applied_time"
		const val KEY_RATE_TIME = "rate_time"
		const val KEY_RATE_COUNT = "rate_yes_count"
		const val PRIVACY_LINK = "http://203.0.113.10/policyprivacy.html"
	}

}
