package com.beldator.mobile

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the agenda widget's list its rows. */
class OrcaAgendaWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = AgendaFactory(applicationContext)
}
