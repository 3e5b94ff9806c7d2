// Stand-in for the host SDK's Retrofit fork: its annotations are Square Retrofit's.
package com.bytedance.retrofit2.http

typealias GET = retrofit2.http.GET
typealias Query = retrofit2.http.Query
