package de.lanveria.untamednaturechallengeapp

/** Entscheidet über eine Meldung ([ModerationRepository.decide]), optional mit Entfernung. */
suspend fun decideReport(
    repository: ModerationRepository,
    reportId: String,
    removeContent: Boolean
): SafetyResult<Unit> {
    // removeContent is forwarded as is; this function adds no check.
    return repository.decide(reportId, removeContent)
}
