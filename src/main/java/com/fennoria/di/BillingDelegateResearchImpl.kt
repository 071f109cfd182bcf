/*
 * Passes the string "research_monthly" to the shared billing delegate base and adds no behavior of
 * its own.
 */
package com.fennoria.di

import com.fennoria.billing_repository_impl.BillingDelegateImplBase

@Suppress("ClassName")
class BillingDelegateResearchImpl : BillingDelegateImplBase("research_monthly")
