package io.apis.ai.engine

import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowSchedule
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Shared with WorkflowScheduler in this package.
 */
private val log = LoggerFactory.getLogger("Apis.WorkflowScheduler")

/**
 * Workflow-Scheduler.
 *
 * Tick alle [intervalMs] (Standard 20 Sekunden). Ein Workflow ist fällig, wenn seine
 * gespeicherte [WorkflowSchedule]-nextRunAt erreicht ist.
 *
 * Nach [initialDelayMs] gibt es einen einmaligen **Nachhol-Tick** (isCatchUp = true);
 * jeder spätere Tick übergibt isCatchUp = false an den Triggerhandler.
 */
class WorkflowScheduler(
    private val scope: CoroutineScope,
    private val initialDelayMs: Long = 8_000,
    private val intervalMs: Long = 20_000
) {

    private var job: Job? = null

    /** @param onDue (Zeitpunkt in epoch ms, catchUp) */
    fun start(onDue: suspend (nowMillis: Long, isCatchUp: Boolean) -> Unit) {
        // Stopping first keeps at most one tick loop when start is called again.
        stop()
        job = scope.launch {
            // With defaults the catch-up tick fires at 8 s and the first regular tick about 20 s
            // after it returns.
            delay(initialDelayMs)
            onDue(System.currentTimeMillis(), true)   // einmaliger Nachhol-Tick
            while (isActive) {
                // The wait starts after onDue returns, so ticks never overlap and slow handlers
                // push later ticks back.
                delay(intervalMs)
                onDue(System.currentTimeMillis(), false)
            }
        }
        log.info("Workflow-Scheduler gestartet (Check alle {} ms, Nachhol-Logik nach {} ms)", intervalMs, initialDelayMs)
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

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
