// The app's background job: DSJobService runs it each time the job that ScriptUtils.scheduleJob set comes due.
console.log("Job ran at " + new Date().toISOString());
