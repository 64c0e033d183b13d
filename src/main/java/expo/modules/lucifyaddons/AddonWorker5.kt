package expo.modules.lucifyaddons

/** One of eight identical worker service declarations. */
class AddonWorker5 : AddonWorkerService()
