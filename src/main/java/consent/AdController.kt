package consent

import app.consent.ServiceApiHandler
import service.ServiceApi

/** The platform services the game is given: everything is done by the launcher's handler. */
class AdController(handler: ServiceApiHandler) : ServiceApi by handler
