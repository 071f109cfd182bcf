package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagerListData

/** The row of a search's next page: [recordData] is the query it continues. */
class QueryListData(val recordData: String) : PagerListData(ListData.Type.TW_SEARCH_NEXT_QUERY)
