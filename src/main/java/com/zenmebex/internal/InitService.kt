package com.zenmebex.internal

/** The online licence's server API (ApiServiceFactory.createInit); the tree names none of its calls. */
interface InitService
