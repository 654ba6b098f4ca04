package com.telvovel.ezftp.ui

import android.os.Looper
import com.telvovel.ezftp.core.HostKeyChallenge
import com.telvovel.ezftp.core.HostKeyInteraction
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * A [HostKeyInteraction] whose question is answered from the UI: the caller of [ask]
 * blocks on a [CompletableDeferred] until [answer] completes it with the user's decision.
 */
class DeferredHostKeyInteraction : HostKeyInteraction {
  private val pending = AtomicReference<CompletableDeferred<Boolean>?>(null)

  /**
   * Must be called off the Main thread; blocks until [answer] delivers the decision.
   */
  override fun ask(challenge: HostKeyChallenge): Boolean {
    // Blocking the Main thread would keep the UI from calling [answer], so the wait would never
    // end.
    check(Thread.currentThread() != Looper.getMainLooper().thread) {
      "The server-key question has to be answered off the main thread."
    }
    val deferred = CompletableDeferred<Boolean>()
    pending.set(deferred)
    // There is no timeout; this thread waits until [answer] runs.
    return runBlocking { deferred.await() }
  }

  /** The user answered the prompt; completes the pending question, if any. */
  override fun answer(trust: Boolean) {
    // getAndSet(null) empties the slot before completing, so a repeated answer, or one with no
    // question pending, does nothing.
    pending.getAndSet(null)?.complete(trust)
  }
}
