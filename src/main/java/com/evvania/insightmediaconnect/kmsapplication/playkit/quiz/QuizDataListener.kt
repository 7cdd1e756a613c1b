/*
 * A callback that receives either the loaded quiz data or a bare failure notice.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz

import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData

interface QuizDataListener {

    fun onQuizDataLoaded(quizData: KMSQuizData)
    fun onQuizDataFailed()
}
