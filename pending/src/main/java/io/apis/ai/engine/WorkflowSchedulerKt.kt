@file:JvmName("WorkflowSchedulerKt")

package io.apis.ai.engine

import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowSchedule
import java.time.ZoneId

/** Berechnet die nächste Ausführung für diese gespeicherte Zeitplanung. */
fun WorkflowSchedule.nextRunAfter(fromEpochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
    if (cronExpression.isBlank()) return null  // kein Cron-Ausdruck: kein Zeitplan
    return CronExpression.nextAfter(cronExpression, fromEpochMillis, zone)
}

/** Alle Workflows mit aktivierter Zeitplanung, deren nextRunAt erreicht/überschritten ist. */
fun scheduledDueWorkflows(workflows: List<Workflow>, nowMillis: Long): List<Workflow> =
    workflows.filter { workflow ->
        val sched = workflow.schedule
        // A nextRunAt of 0 or less counts as unset, so such a schedule is never due, even when
        // enabled.
        sched != null && sched.enabled && sched.nextRunAt > 0L && sched.nextRunAt <= nowMillis
    }
