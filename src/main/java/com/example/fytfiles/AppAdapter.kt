/*
 * Binds a list of AppData entries into RecyclerView rows, each showing icon, name, selected
 * version, author and whether a website is known, and expanding on tap to show the description, a
 * version picker and buttons for dependencies and extensions. The expanded flag and the chosen
 * version index are stored on the AppData objects themselves. Every rebind reads those values
 * back, and notifyItemChanged redraws a row after either one changes. Every download is handed to
 * MainActivity.startDownload together with the button that triggered it.
 */
package com.example.fytfiles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

/**
 * apps is indexed directly by adapter position, so its order and size must match what the
 * RecyclerView was last told.
 */
class AppAdapter(private val apps: List<AppData>, private val activity: MainActivity) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so recycled rows reuse these references on
     * every bind.
     */
    class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.appIcon)
        val appName: TextView = view.findViewById(R.id.appName)
        val appVersion: TextView = view.findViewById(R.id.appVersion)
        val appAuthor: TextView = view.findViewById(R.id.appAuthor)
        val appAction: Button = view.findViewById(R.id.appAction)
        val sourceStatus: TextView = view.findViewById(R.id.sourceStatus)
        val appDescription: TextView = view.findViewById(R.id.appDescription)
        val appDependencies: LinearLayout = view.findViewById(R.id.appDependenciesLayout)
        val appExtensions: LinearLayout = view.findViewById(R.id.appExtensionsLayout)
        val versionSpinner: Spinner = view.findViewById(R.id.versionSpinner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.appName.text = app.name
        holder.appVersion.text = "Version: ${app.selectedVersion.version}"
        holder.appAuthor.text = "von ${app.author}"
        // Blank or whitespace-only websites count as unknown, and the same check gates the icon
        // click below.
        holder.sourceStatus.text = if (app.website.isNotBlank()) "Source Known" else "Source Unknown"

        // Lade Symbol mit Glide
        Glide.with(holder.itemView.context)
            .load(app.icon)
            .placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_placeholder)
            .into(holder.appIcon)

        // Button für Hauptdownload
        holder.appAction.text = "Installieren"
        holder.appAction.setOnClickListener {
            // The lambda reads app.selectedVersion when clicked, and a spinner change also rebinds
            // the row, so the button uses the currently chosen version's url and type.
            activity.startDownload(app.selectedVersion.url, holder.appAction, app.name, app.selectedVersion.type, app.website)
        }

        // Icon klickbar, öffnet die Webseite der App
        holder.appIcon.setOnClickListener {
            if (app.website.isNotBlank()) {
                try {
                    // If no installed activity handles the resulting view intent, the catch below
                    // shows a short message instead of crashing.
                    holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.website)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(holder.itemView.context, "Webseite kann nicht geöffnet werden", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Container klickbar, um zu expandieren
        holder.itemView.setOnClickListener {
            app.isExpanded = !app.isExpanded
            // This causes onBindViewHolder to run again for the row, which applies the new
            // visibility values set further down.
            notifyItemChanged(position)
            if (app.isExpanded) {
                // post delays the scroll until after this click handling finishes, and
                // adapterPosition is read at that later point.
                holder.itemView.post {
                    val parent = holder.itemView.parent
                    if (parent is RecyclerView) {
                        parent.smoothScrollToPosition(holder.adapterPosition)
                    }
                }
            }
        }

        holder.appDescription.visibility = if (app.isExpanded) View.VISIBLE else View.GONE
        holder.appDependencies.visibility = if (app.isExpanded) View.VISIBLE else View.GONE
        holder.appExtensions.visibility = if (app.isExpanded) View.VISIBLE else View.GONE
        // The picker appears only when there is a real choice, so with one version it stays hidden
        // even when the row is expanded.
        holder.versionSpinner.visibility = if (app.isExpanded && app.versions.size > 1) View.VISIBLE else View.GONE

        holder.appDescription.text = app.description
        holder.versionSpinner.adapter = ArrayAdapter(
            holder.itemView.context,
            android.R.layout.simple_spinner_dropdown_item,
            app.versions.map { it.version }
        )
        // Each bind restores the stored index, because the spinner is recycled along with the row.
        holder.versionSpinner.setSelection(app.selectedVersionIndex)
        holder.versionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The spinner may report the restored selection after a bind, and this check keeps
                // that report from starting another notifyItemChanged and rebind cycle.
                if (app.selectedVersionIndex != position) {
                    app.selectedVersionIndex = position
                    notifyItemChanged(holder.adapterPosition)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Recycled rows may still hold another app's buttons, so both containers are emptied
        // before this version's buttons are added.
        holder.appDependencies.removeAllViews()
        holder.appExtensions.removeAllViews()
        app.selectedVersion.dependencies.forEach { dep ->
            val depButton = MaterialButton(holder.itemView.context).apply {
                text = "Dependency: ${dep.name}"
                // Dependencies pass an empty website string, while extensions pass the parent
                // app's website.
                setOnClickListener { activity.startDownload(dep.url, this, dep.name, dep.type, "") }
            }
            holder.appDependencies.addView(depButton)
        }
        app.selectedVersion.extensions.forEach { ext ->
            val extButton = MaterialButton(holder.itemView.context).apply {
                text = "Extension: ${ext.name}"
                setOnClickListener { activity.startDownload(ext.url, this, ext.name, ext.type, app.website) }
            }
            holder.appExtensions.addView(extButton)
        }
    }

    /**
     * Counts every entry in apps, with no filtering of hidden rows.
     */
    override fun getItemCount(): Int = apps.size
}
