package com.obdavik.bonfoto.shared.frontend.controller.basecontroller
