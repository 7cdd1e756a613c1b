/*
 * Groups quiz-related integer constants in a companion object, so callers read them as
 * QuizConstants.NAME without an instance.
 */
package com.evvania.insight.kmsapplication.playkit.quiz

class QuizConstants {
    companion object{
        const val PROGRESS_BAR_MAX = 100
        const val REMOVE_CONTROLS_TIMEOUT = 3250
        const val ANSWER_QUIZ_DELAY = 1500
        const val QUIZ_WRITE_PERMISSION_CODE = 1001
        const val CLUSTERING_PERCENTAGE_THRESHOLD = 5


    }
}
