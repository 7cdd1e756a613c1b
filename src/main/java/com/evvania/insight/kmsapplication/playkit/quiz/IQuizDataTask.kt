/*
 * Contract for a cancellable task that delivers quiz data to a QuizDataListener.
 */
package com.evvania.insight.kmsapplication.playkit.quiz

interface IQuizDataTask {
    fun execute(listener: QuizDataListener)
    fun cancel()
}
