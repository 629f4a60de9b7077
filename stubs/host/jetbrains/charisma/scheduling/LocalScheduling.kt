// Stand-in for the host's scheduled jobs, run on quartz; each run is one transaction.
package jetbrains.charisma.scheduling

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.quartz.DisallowConcurrentExecution
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobExecutionContext
import org.quartz.ScheduleBuilder
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory

abstract class LocalScheduling {
    abstract fun createTrigger(): Trigger
    abstract fun shouldExecute(): Boolean
    abstract fun execute()

    val quartzFactory = QuartzFactory

    fun schedule() {
        val job = JobBuilder.newJob(Run::class.java).withIdentity(javaClass.name).build()
        job.jobDataMap[KEY] = this
        scheduler.scheduleJob(job, createTrigger())
    }

    @DisallowConcurrentExecution
    class Run : Job {
        override fun execute(context: JobExecutionContext) {
            val s = context.mergedJobDataMap[KEY] as LocalScheduling
            if (s.shouldExecute()) DnqUtils.getTransientStore().transactional { s.execute() }
        }
    }

    object QuartzFactory {
        fun newTrigger(s: LocalScheduling, schedule: ScheduleBuilder<out Trigger>): Trigger =
            TriggerBuilder.newTrigger().withIdentity(s.javaClass.name).withSchedule(schedule).startNow().build()
    }

    companion object {
        private const val KEY = "scheduling"
        val scheduler: Scheduler by lazy { StdSchedulerFactory.getDefaultScheduler() }
    }
}
