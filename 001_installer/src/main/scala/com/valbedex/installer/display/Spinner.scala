/*
 * Animates a cycling character sequence by handing each next character to a caller-supplied
 * handler on the global execution context, pausing for the given delay between characters. An
 * atomic flag, shared between the caller and the asynchronous chain, decides at each step whether
 * the chain continues. stopSpinner clears the flag and blocks until the chain finishes, which is
 * why showWithSpinner stops any running spinner before starting a new one.
 */
package com.valbedex.installer.display

import java.util.concurrent.atomic.AtomicBoolean

import scala.concurrent._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.{Duration, DurationInt}

/**
  * Object to describe a spinner.
  */
class Spinner(spinnerSequence: String = "-\\|/", delay: Duration = 200.millis) {
    private val shouldShowSpinner = new AtomicBoolean(false)
    private var spinnerFuture = None : Option[Future[Unit]]
    private def spinnerChars = Iterator.continually(spinnerSequence).flatMap(_.map(ch => ch))

    def showWithSpinner(handler: (Char) => Unit) = {
        stopSpinner
        shouldShowSpinner.set(true)
        spinnerFuture = Some(spinChain(handler, spinnerChars.toStream))
    }

    private def delayAndTest = Future {
        blocking {
            Thread.sleep(delay.toMillis)
        }

        // Read after the sleep, so a stop during the pause ends the chain without showing another
        // character.
        shouldShowSpinner.get()
    }

    // Shows the next char, waits, then recurses on the rest while the spinner is still wanted
    private def spinChain(handler: (Char) => Unit, chars: Stream[Char]): Future[Unit] = {
        // The character stream repeats endlessly, so this pattern always has a head and a tail to
        // match.
        val h #:: t = chars

        def sleepOrLeave(prevShouldDisplay: Boolean) = {
            if(prevShouldDisplay) delayAndTest
            else Future.successful(prevShouldDisplay)
        }

        def repeatOrLeave(displayed: Boolean) =
            if(displayed) spinChain(handler, t)
            else Future.successful(())

        val showFirstSpinner = Future {
            handler(h)

            shouldShowSpinner.get()
        }

        for {
            b1 <- showFirstSpinner
            b2 <- sleepOrLeave(b1)
            f3 <- repeatOrLeave(b2)
        } yield f3
    }

    def stopSpinner() = {
        shouldShowSpinner.set(false)
        // Blocks with no time limit until the chain sees the cleared flag, which takes at most one
        // pending handler call plus one delay.
        spinnerFuture.foreach(Await.ready(_, Duration.Inf))
        spinnerFuture = None
    }
}
