package com.zenmebex.internal

/** The check a capture controller is attached to (OzAttemptsSettings.Controller.attach); nothing in this build creates one. */
class AnalysisSession
