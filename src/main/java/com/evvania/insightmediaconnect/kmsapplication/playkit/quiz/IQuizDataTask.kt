/*
 * A cancellable task that loads quiz data and reports the result to a QuizDataListener.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz

interface IQuizDataTask {

    fun execute(listener: QuizDataListener)
    fun cancel()
}
