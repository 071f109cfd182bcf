package com.fennoria.core_tw.util

import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.SharedTwitterConsumerKeyUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.auth.AccessToken
import twitter4j.conf.ConfigurationBuilder

/** The Twitter client of a stored account: its consumer key and its access token. */
object Twitter4JUtil : KoinComponent {
    fun getTwitterInstance(accountId: AccountId): Twitter {
        val account = get<AccountRepository>().getAccountByAccountId(accountId.withTwitterInstance)
            ?: throw IllegalStateException("no Twitter account $accountId")
        val key = account.consumerKey ?: SharedTwitterConsumerKeyUtil.getCurrentConsumerKey()
        val builder = ConfigurationBuilder()
            .setOAuthConsumerKey(key)
            .setOAuthConsumerSecret(account.consumerSecret ?: SharedTwitterConsumerKeyUtil.getConsumerSecret(key))
            // The timelines keep the posts' JSON in the database
            .setJSONStoreEnabled(true)
        // twitter4j reads its other addresses from its twitter4j.* settings, but not this one
        System.getProperty("twitter4j.uploadBaseURL")?.let { builder.setUploadBaseURL(it) }
        val conf = builder.build()
        return TwitterFactory(conf).getInstance(AccessToken(account.token, account.tokenSecret))
    }
}

/** twitter4j's factory of its objects from the service's JSON. */
typealias TwitterObjectFactory2 = twitter4j.TwitterObjectFactory
