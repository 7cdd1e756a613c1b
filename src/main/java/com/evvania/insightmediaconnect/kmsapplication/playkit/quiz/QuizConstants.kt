/*
 * Shared numeric constants for the quiz player: the progress bar maximum, a clustering threshold,
 * timing values and a permission request code.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz

public class QuizConstants {
    companion object {
        const val PROGRESS_BAR_MAX = 100
        const val CLUSTERING_PERCENTAGE_THRESHOLD = 5
        const val ANSWER_QUIZ_DELAY= 1500
        const val REMOVE_CONTROLS_TIMEOUT = 3250
        const val QUIZ_WRITE_PERMISSION_CODE = 1001
    }
}
