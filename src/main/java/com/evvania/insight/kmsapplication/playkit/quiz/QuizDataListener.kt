/*
 * Callback pair that reports either the loaded KMSQuizData or a failed quiz data load.
 */
package com.evvania.insight.kmsapplication.playkit.quiz

import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData

interface QuizDataListener {
    fun onQuizDataLoaded(quizData: KMSQuizData)
    fun onQuizDataFailed()
}
