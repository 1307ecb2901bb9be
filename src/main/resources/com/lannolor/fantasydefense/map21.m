# Stage 21: campaign 3, level 7.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 400
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 1 19 2 0 0 -6 4 0 0 -6
path 12 20 0 -3 -3 0 0 -4 -2 0 0 -6
path 12 11 -3 0 0 -2 -1 0 0 -2
prop 0 9 70
prop 4 16 73
prop 5 14 71
prop 10 14 72
prop 4 9 77
prop 1 15 75
wave 0 4 30
wave 3 3 36
wave 1 5 24
wave 5 2 30
wave 2 5 36
wave 6 2 30
wave 4 3 24
wave 0 7 30
wave 3 7 36
wave 1 8 24
wave 5 5 30
wave 7 1 60
wave 8 1 60
