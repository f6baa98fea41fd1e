/*
 * Fixes the setup order for subclasses. The no-argument onCreateView supplies the whole view and
 * ignores the inflater and container. Once the view exists, onViewCreated runs setupWebView, then
 * observeViewModel, then loadData, so loading starts only after observers are attached.
 */
package com.code.app.view.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A Fragment that builds its view with [onCreateView], then sets it up in a fixed order. */
abstract class BaseFragment : Fragment() {

    abstract fun onCreateView(): View

    abstract fun setupWebView()

    abstract fun observeViewModel()

    abstract fun loadData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
        observeViewModel()
        loadData()
    }
}
