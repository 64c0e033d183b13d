/*
 * Three widget types share one provider that redraws every widget through Widgets.refresh, both on
 * update and on a change of a widget's options.
 */
package expo.modules.lucifyplayer

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** A home-screen widget that Widgets draws whenever the launcher asks. */
open class LucifyWidget : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.refresh(context)

  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) = Widgets.refresh(context)
}

/**
 * The subclasses add nothing; they differ only by type.
 */
class NowPlayingWidget : LucifyWidget()

class NowPlayingLargeWidget : LucifyWidget()

class ContinueListeningWidget : LucifyWidget()
