package com.obdavik.bonfoto.logic.engines
