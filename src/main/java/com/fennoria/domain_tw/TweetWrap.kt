package com.fennoria.domain_tw

import twitter4j.Media

/** A post of Twitter's v2 API, with its media. */
class TweetWrap(val medias: List<Media>?)
