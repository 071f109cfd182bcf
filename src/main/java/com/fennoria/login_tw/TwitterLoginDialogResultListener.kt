package com.fennoria.login_tw
