/*
 * Runs a suspend block as a coroutine on the IO dispatcher in the receiving scope and returns its
 * Job.
 */
package com.solmerel.music.editor.entity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchIO(block: suspend () -> Unit): Job =
    launch(context = Dispatchers.IO) { block() }
